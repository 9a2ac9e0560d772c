/*
 * Groups bills under a key with title, summary and impact text.
 */
package com.aa.splitbill.ui.screen

import com.aa.splitbill.domain.model.Bill

internal data class BillGroupSummary(
    val key: String,
    val title: String,
    val summary: String,
    val impact: String,
    val bills: List<Bill>
)

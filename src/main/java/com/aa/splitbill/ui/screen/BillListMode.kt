/*
 * Selects a bill list view: grouped, all, or pending.
 */
package com.aa.splitbill.ui.screen

internal enum class BillListMode {
    Grouped,
    All,
    Pending
}

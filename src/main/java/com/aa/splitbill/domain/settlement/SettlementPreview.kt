/*
 * Holds a calculation's total, balances and transfers; Empty is the zero result returned for a
 * room with no members.
 */
package com.aa.splitbill.domain.settlement

import com.aa.splitbill.domain.model.SettlementTransfer

data class SettlementPreview(
    val totalCents: Long,
    val balances: List<MemberBalance>,
    val transfers: List<SettlementTransfer>,
) {
    companion object {
        val Empty = SettlementPreview(
            totalCents = 0,
            balances = emptyList(),
            transfers = emptyList(),
        )
    }
}

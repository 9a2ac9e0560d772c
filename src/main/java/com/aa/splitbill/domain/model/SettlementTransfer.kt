/*
 * Records one payment of amountCents from fromMemberId to toMemberId within a room, with status
 * defaulting to "final".
 */
package com.aa.splitbill.domain.model

data class SettlementTransfer(
    val id: String,
    val roomId: String,
    val fromMemberId: String,
    val toMemberId: String,
    val amountCents: Long,
    val status: String = "final",
    val createdAt: String = "",
)

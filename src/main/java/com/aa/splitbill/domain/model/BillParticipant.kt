package com.aa.splitbill.domain.model

// BillParticipant：账单参与成员与分摊
data class BillParticipant(
    val id: String,
    val roomId: String,
    val billId: String,
    val memberId: String,
    val shareCents: Long,
    val createdAt: String
)

package com.aa.splitbill.domain.model

// Archive 归档记录
data class ArchiveRecord(
    val id: String,
    val roomId: String,
    val createdByMemberId: String,
    val createdAt: String
)

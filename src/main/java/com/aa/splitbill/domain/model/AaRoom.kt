/*
 * Immutable room record holding an invite code with optional expiry, owner member id, status and
 * nullable archive timestamp.
 */
package com.aa.splitbill.domain.model

data class AaRoom(
    val id: String,
    val name: String,
    val inviteCode: String,
    val inviteCodeExpiresAt: String? = null,
    val ownerMemberId: String,
    val status: RoomStatus,
    val createdAt: String,
    val archivedAt: String? = null
)

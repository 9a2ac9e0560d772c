/*
 * Holds one person's membership in a room, which starts Active with no leave time.
 */
package com.aa.splitbill.domain.model

data class Member(
    val id: String,
    val roomId: String,
    val nickname: String,
    val avatarColor: String,
    val isOwner: Boolean,
    val status: MemberStatus = MemberStatus.Active,
    val joinedAt: String,
    val leftAt: String? = null,
) {
    /**
     * Both conditions are required, so a member with status Active but a leftAt set is not active.
     */
    val isActive: Boolean get() = status == MemberStatus.Active && leftAt == null
}

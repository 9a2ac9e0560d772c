/*
 * Pairs what a member paid with the share they owe, both in cents.
 */
package com.aa.splitbill.domain.settlement

data class MemberBalance(
    val memberId: String,
    val paidCents: Long,
    val shareCents: Long,
) {
    /**
     * A positive result means the member paid more than their share: paying 3000 against a 2000
     * share gives 1000.
     */
    val netCents: Long get() = paidCents - shareCents
}

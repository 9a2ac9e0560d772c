/*
 * Immutable bill whose amount is kept in integer cents, with soft deletion marked by a nullable
 * timestamp.
 */
package com.aa.splitbill.domain.model

data class Bill(
    val id: String,
    val roomId: String,
    val title: String?,
    val amountCents: Long,
    val payerMemberId: String,
    val createdByMemberId: String,
    val createdAt: String,
    val updatedAt: String,
    val deletedAt: String? = null
) {
    /**
     * Recomputed from deletedAt on every read, so it is never stored separately.
     */
    val isDeleted: Boolean get() = deletedAt != null
}

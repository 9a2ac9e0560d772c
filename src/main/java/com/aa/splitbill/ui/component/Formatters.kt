/*
 * Converts between cent amounts and display text, and builds member names, bill titles and local
 * timestamps for the UI. Amounts stay as Long cents throughout. Members who share a nickname are
 * told apart by the order in which they joined.
 */
package com.aa.splitbill.ui.component

import com.aa.splitbill.domain.model.Member
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/**
 * Builds the text from the absolute value, so -5 gives -¥0.05 and 12345 with signed gives
 * +¥123.45. Zero never gets a sign.
 */
fun formatCents(cents: Long, signed: Boolean = false): String {
    val sign = when {
        cents < 0 -> "-"
        signed && cents > 0 -> "+"
        else -> ""
    }
    val value = abs(cents)
    val major = value / 100
    val minor = (value % 100).toString().padStart(2, '0')
    return "$sign¥$major.$minor"
}

// Converts a displayed amount to cents; null when blank, invalid or with more than two decimals.
fun parseDisplayAmount(input: String): Long? {
    val normalized = input.trim()
    if (normalized.isEmpty()) {
        return null
    }
    return try {
        // The scale check rejects 1.234, while 12.5 becomes exactly 1250. Values beyond the Long
        // range throw and end as null.
        BigDecimal(normalized)
            .takeIf { it.scale() <= 2 }
            ?.multiply(BigDecimal(100))
            ?.setScale(0, RoundingMode.UNNECESSARY)
            ?.longValueExact()
    } catch (e: Throwable) {
        null
    }
}

fun memberName(
    memberId: String,
    members: List<Member>,
    currentMemberId: String? = null
): String {
    // An unknown id yields a fixed placeholder instead of failing.
    val member = members.firstOrNull { it.id == memberId } ?: return "未知成员"
    return displayMemberName(member, members, currentMemberId)
}

fun displayMemberName(
    member: Member,
    members: List<Member>,
    currentMemberId: String? = null
): String {
    // Members sharing a nickname are ordered by joinedAt, then by id, so the earliest joiner gets
    // · 1 and the next gets · 2.
    val sameNameMembers = members
        .filter { it.nickname == member.nickname }
        .sortedWith(compareBy<Member> { it.joinedAt }.thenBy { it.id })
    val suffix = if (sameNameMembers.size > 1) {
        " · ${sameNameMembers.indexOfFirst { it.id == member.id } + 1}"
    } else {
        ""
    }
    val selfSuffix = if (member.id == currentMemberId) "（我）" else ""
    return "${member.nickname}$suffix$selfSuffix"
}

fun displayBillTitle(title: String?): String {
    return title?.takeIf { it.isNotBlank() } ?: "未命名账单"
}

fun formatIsoDateTime(value: String?): String {
    if (value.isNullOrBlank()) {
        return ""
    }
    return try {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    } catch (e: Throwable) {
        // Unparseable input is shown as given rather than hidden.
        value
    }
}

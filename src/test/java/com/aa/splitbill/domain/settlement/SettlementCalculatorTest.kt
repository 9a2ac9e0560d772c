/*
 * Checks SettlementCalculator's pure arithmetic: even splits, including where the remainder goes
 * and which inputs are refused, and then balances, the total and greedy transfers built from
 * members, bills and participant shares.
 */
package com.aa.splitbill.domain.settlement

import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SettlementCalculatorTest {
    @Test
    fun splitEvenlyRemainderAndChecks() {
        // 1000 / 3 is 333 with 1 cent left over; the extra cent goes to the payer "p".
        assertEquals(mapOf("a" to 333L, "p" to 334L, "b" to 333L), SettlementCalculator.splitEvenly(1000, "p", listOf("a", "p", "b")))
        // The payer "x" is not a participant, so the 2 leftover cents go to the first two
        // participants in list order.
        assertEquals(mapOf("a" to 334L, "b" to 334L, "c" to 333L), SettlementCalculator.splitEvenly(1001, "x", listOf("a", "b", "c")))
        // A zero amount and an empty participant list both throw IllegalArgumentException.
        listOf(0L to listOf("a"), 100L to emptyList()).forEach { (amount, ids) ->
            assertEquals(IllegalArgumentException::class, runCatching { SettlementCalculator.splitEvenly(amount, "a", ids) }.exceptionOrNull()!!::class)
        }
    }

    @Test
    fun calculateBalancesAndTransfers() {
        val members = listOf("a", "b", "c").map { Member(it, "r", it, "", false, joinedAt = "") }
        fun bill(id: String, payer: String, cents: Long, deleted: String? = null) = Bill(id, "r", null, cents, payer, payer, "", "", deleted)
        fun share(bill: String, member: String, cents: Long) = BillParticipant("$bill$member", "r", bill, member, cents, "")
        // Bill 2 is deleted and so ignored; bill 3's payer "x" is not a member, but its 700 still
        // counts in the 600 + 700 total.
        val preview = SettlementCalculator.calculate(
            "r", members,
            listOf(bill("1", "a", 600), bill("2", "b", 900, deleted = "t"), bill("3", "x", 700)),
            listOf(share("1", "b", 100), share("1", "c", 500), share("2", "c", 900), share("3", "x", 400), share("3", "c", 300)),
        )
        assertEquals(1300L, preview.totalCents)
        // Balances are (paid, owed) for members only: c owes 500 + 300 = 800, which includes the
        // bill-3 share paid by the non-member.
        assertEquals(listOf(MemberBalance("a", 600, 0), MemberBalance("b", 0, 100), MemberBalance("c", 0, 800)), preview.balances)
        // Greedy in member order (b then c), sorted by amount; c's unmatched 300 gets no transfer.
        assertEquals(listOf(Triple("c", "a", 500L), Triple("b", "a", 100L)), preview.transfers.map { Triple(it.fromMemberId, it.toMemberId, it.amountCents) })
        // With no members the calculator returns the shared Empty instance itself, not an equal
        // copy.
        assertSame(SettlementPreview.Empty, SettlementCalculator.calculate("r", emptyList(), listOf(bill("1", "a", 600)), emptyList()))
    }
}

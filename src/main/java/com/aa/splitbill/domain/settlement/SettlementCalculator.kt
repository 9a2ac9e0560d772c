/*
 * Works out how a room's bills are shared and which payments would even everyone up. splitEvenly
 * divides one amount into per-member shares in cents. calculate adds up what each member paid and
 * owes across non-deleted bills, builds a MemberBalance for each member, then matches debtors with
 * creditors into transfers. Each call keeps its state in local variables, and the object itself
 * holds none.
 */
package com.aa.splitbill.domain.settlement

import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import com.aa.splitbill.domain.model.SettlementTransfer
import java.util.UUID

object SettlementCalculator {
    fun splitEvenly(
        amountCents: Long,
        payerMemberId: String,
        participantMemberIds: List<String>,
    ): Map<String, Long> {
        require(amountCents > 0) { "amountCents must be greater than 0" }
        require(participantMemberIds.isNotEmpty()) { "participants must not be empty" }

        // For example, 1000 cents over 3 participants gives a baseShare of 333 and a remainder of
        // 1. The remainder is always smaller than the participant count, so toInt cannot overflow.
        val baseShare = amountCents / participantMemberIds.size
        val remainder = (amountCents % participantMemberIds.size).toInt()
        val result = mutableMapOf<String, Long>()

        participantMemberIds.forEach { memberId ->
            result[memberId] = baseShare
        }

        if (remainder != 0) {
            // If the payer is a participant, the payer takes the whole remainder, so 1000 cents
            // over 3 participants, payer included, gives 334, 333 and 333.
            if (result.containsKey(payerMemberId)) {
                result[payerMemberId] = requireNotNull(result[payerMemberId]) + remainder
            } else {
                // Otherwise, the first participants in list order each get one extra cent, one
                // participant per cent of remainder.
                participantMemberIds.take(remainder).forEach { memberId ->
                    result[memberId] = requireNotNull(result[memberId]) + 1L
                }
            }
        }

        return result
    }

    fun calculate(
        roomId: String,
        members: List<Member>,
        bills: List<Bill>,
        participants: List<BillParticipant>,
    ): SettlementPreview {
        if (members.isEmpty()) {
            return SettlementPreview.Empty
        }

        // Bills whose payer is not in this set, and participant rows whose member or bill is not
        // listed or whose bill is deleted, are skipped, so every map lookup below finds its key.
        val memberIds = members.map { it.id }.toSet()
        val activeBills = bills.filterNot { it.isDeleted }
        val activeBillIds = activeBills.map { it.id }.toSet()
        val paidCents = members.associate { it.id to 0L }.toMutableMap()
        val shareCents = members.associate { it.id to 0L }.toMutableMap()

        activeBills.forEach { bill ->
            if (bill.payerMemberId in memberIds) {
                paidCents[bill.payerMemberId] = requireNotNull(paidCents[bill.payerMemberId]) + bill.amountCents
            }
        }

        participants
            .filter { it.billId in activeBillIds && it.memberId in memberIds }
            .forEach { participant ->
                shareCents[participant.memberId] = requireNotNull(shareCents[participant.memberId]) + participant.shareCents
            }

        val balances =
            members.map { member ->
                MemberBalance(
                    memberId = member.id,
                    paidCents = requireNotNull(paidCents[member.id]),
                    shareCents = requireNotNull(shareCents[member.id]),
                )
            }

        // Both lists store a positive amount still to settle. Members with a net of zero appear in
        // balances but in neither list.
        val creditors = balances.filter { it.netCents > 0 }.map { PendingSide(it.memberId, it.netCents) }.toMutableList()
        val debtors = balances.filter { it.netCents < 0 }.map { PendingSide(it.memberId, -it.netCents) }.toMutableList()
        val transfers = mutableListOf<SettlementTransfer>()

        var debtorIndex = 0
        var creditorIndex = 0

        // On each pass, the current debtor and creditor settle the smaller of their remaining
        // amounts, then whichever side reaches zero advances, and both can advance together. For
        // example, a debtor owing 500 and a creditor owed 300 give a 300 transfer, and the
        // debtor's remaining 200 goes to the next creditor.
        while (debtorIndex < debtors.size && creditorIndex < creditors.size) {
            val debtor = debtors[debtorIndex]
            val creditor = creditors[creditorIndex]
            val amount = minOf(debtor.remainingCents, creditor.remainingCents)

            if (amount > 0) {
                transfers.add(
                    SettlementTransfer(
                        id = UUID.randomUUID().toString(),
                        roomId = roomId,
                        fromMemberId = debtor.memberId,
                        toMemberId = creditor.memberId,
                        amountCents = amount,
                    ),
                )
                debtor.remainingCents -= amount
                creditor.remainingCents -= amount
            }

            if (debtor.remainingCents == 0L) {
                debtorIndex += 1
            }
            if (creditor.remainingCents == 0L) {
                creditorIndex += 1
            }
        }

        return SettlementPreview(
            totalCents = activeBills.sumOf { it.amountCents },
            balances = balances,
            transfers = transfers.sortedByDescending { it.amountCents },
        )
    }

    /**
     * remainingCents is a var so the matching loop can reduce it in place.
     */
    private data class PendingSide(
        val memberId: String,
        var remainingCents: Long,
    )
}

/*
 * Drives InMemoryAaRepository through its suspend calls and pins the error code or side effect of
 * each rule. It covers the member cap, owner-only actions, removal guards, bill validation, share
 * splitting, and the Active, Settling, Archived status flow. Each test gets a fresh repository
 * because JUnit creates a new instance per test method. Which member is acting follows the last
 * create or join call.
 */
package com.aa.splitbill.data

import com.aa.splitbill.domain.model.MemberStatus
import com.aa.splitbill.domain.model.RoomStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InMemoryAaRepositoryTest {
    private val repo = InMemoryAaRepository()

    /**
     * Only the exception message is compared, so each case checks the AA_ code, not the exception
     * type. If the block succeeds, the message is null and the assertion fails.
     */
    private fun fails(code: String, block: suspend () -> Unit) =
        assertEquals(code, runCatching { runBlocking { block() } }.exceptionOrNull()?.message)

    @Test
    fun joinLimitRejoinAndPreview() = runBlocking {
        // The name is stored trimmed, as the preview below shows.
        val room = repo.createRoom(" 旅行 ", "主").room
        val code = room.inviteCode
        val a = repo.joinRoom(code, "A").currentMember
        // The caller is A after joining, so A leaves and the preview counts only the owner.
        repo.leaveRoom(room.id)
        assertEquals("旅行" to 1, repo.previewRoomByInvite(code).let { it.roomName to it.memberCount })
        // Rejoining with the padded nickname returns the same member id, so nicknames are matched
        // after trimming.
        assertEquals(a.id, repo.joinRoom(code, " A ").currentMember.id)
        (3..8).forEach { repo.joinRoom(code, "M$it") }
        fails("AA_ROOM_MEMBER_LIMIT") { repo.joinRoom(code, "X") }
        assertEquals(8, repo.previewRoomByInvite(code).memberCount)
    }

    @Test
    fun refreshInviteCodeOwnerOnly() = runBlocking {
        val room = repo.createRoom("R", "主").room
        val code = repo.refreshInviteCode(room.id).room.inviteCode
        assertNotEquals(room.inviteCode, code)
        // After a refresh, the old code no longer finds the room: its preview reports zero members
        // instead of failing.
        assertEquals(0, repo.previewRoomByInvite(room.inviteCode).memberCount)
        repo.joinRoom(code, "A")
        // Joining made A the caller, and A is not the owner, so a second refresh is refused.
        fails("AA_NOT_ROOM_OWNER") { repo.refreshInviteCode(room.id) }
    }

    @Test
    fun removeMemberAndLeaveRules() = runBlocking {
        // Yields four members with the owner first, which the destructuring and members[3] below
        // rely on.
        val s = repo.simulateMembersJoined(repo.createRoom("R", "主").room.id)
        val id = s.room.id
        val (owner, a, b) = s.members
        val bill = repo.createBill(id, null, 300, a.id, listOf(a.id)).bills.single()
        fails("AA_FORBIDDEN") { repo.removeMember(id, owner.id) }
        // A member with a bill, here as payer and sole participant, cannot be removed until the
        // bill is deleted.
        fails("AA_MEMBER_HAS_BILLS") { repo.removeMember(id, a.id) }
        fails("AA_MEMBER_NOT_FOUND") { repo.removeMember(id, "nobody") }
        fails("AA_ROOM_OWNER_CANNOT_LEAVE") { repo.leaveRoom(id) }
        repo.deleteBill(bill.id)
        repo.removeMember(id, b.id)
        // After b and a are removed, only the owner and the fourth member remain.
        assertEquals(setOf(owner, s.members[3]), repo.removeMember(id, a.id).members.toSet())
    }

    @Test
    fun lastMemberLeavingDeletesRoom() = runBlocking {
        val id = repo.createRoom("R", "主").room.id
        repo.leaveRoom(id)
        // Once the only member leaves, the room itself is gone.
        fails("AA_ROOM_NOT_FOUND") { repo.fetchRoomHome(id) }
    }

    @Test
    fun createBillChecksSharesAndSoftDelete() = runBlocking {
        val s = repo.simulateMembersJoined(repo.createRoom("R", "主").room.id)
        val id = s.room.id
        val (o, a, b) = s.members.map { it.id }
        fails("AA_BILL_AMOUNT_INVALID") { repo.createBill(id, null, 0, o, listOf(o)) }
        // The amount must be above zero and under a cap that 1_000_000_000 cents exceeds.
        fails("AA_BILL_AMOUNT_INVALID") { repo.createBill(id, null, 1_000_000_000, o, listOf(o)) }
        fails("AA_PARTICIPANTS_EMPTY") { repo.createBill(id, null, 100, o, emptyList()) }
        fails("AA_MEMBER_NOT_FOUND") { repo.createBill(id, null, 100, "x", listOf(o)) }
        fails("AA_MEMBER_NOT_FOUND") { repo.createBill(id, null, 100, o, listOf(o, "x")) }
        // A blank title is stored as null.
        val snap = repo.createBill(id, " ", 1000, a, listOf(o, a, b))
        val bill = snap.bills.single()
        assertEquals(null to 1000L, bill.title to bill.amountCents)
        // 1000 split three ways is 333 each with 1 cent left over. Here it goes to a, who is both
        // the payer and the second participant, so the shares still sum to 1000.
        assertEquals(mapOf(o to 333L, a to 334L, b to 333L), snap.participants.associate { it.memberId to it.shareCents })
        assertTrue(repo.deleteBill(bill.id).bills.isEmpty())
        fails("AA_BILL_NOT_FOUND") { repo.deleteBill("x") }
    }

    @Test
    fun statusRules() = runBlocking {
        val s = repo.simulateMembersJoined(repo.createRoom("R", "主").room.id)
        val id = s.room.id
        val ids = s.members.map { it.id }
        // The owner pays 400 for all four members, 100 each, so each of the others owes the owner
        // 100.
        repo.createBill(id, null, 400, ids[0], ids)
        // Archiving needs Settling first.
        fails("AA_ROOM_NOT_SETTLING") { repo.archiveRoom(id) }
        assertEquals(RoomStatus.Settling, repo.startSettlement(id).room.status)
        // While settling, bills and members are frozen; reopenRoom returns the room to Active.
        fails("AA_ROOM_SETTLING") { repo.createBill(id, null, 100, ids[0], ids) }
        fails("AA_ROOM_SETTLING") { repo.removeMember(id, ids[1]) }
        assertEquals(RoomStatus.Active, repo.reopenRoom(id).room.status)
        repo.startSettlement(id)
        val done = repo.archiveRoom(id)
        assertEquals(RoomStatus.Archived, done.room.status)
        // Transfers are compared as sets, so their order does not matter.
        assertEquals(ids.drop(1).map { Triple(it, ids[0], 100L) }.toSet(),
            done.settlements.map { Triple(it.fromMemberId, it.toMemberId, it.amountCents) }.toSet())
        assertEquals(id to ids[0], done.archive!!.roomId to done.archive!!.createdByMemberId)
        // Archiving marks every member Archived.
        assertEquals(List(4) { MemberStatus.Archived }, done.members.map { it.status })
        // Once the room is archived, every change fails, including a join with the old invite
        // code.
        fails("AA_ROOM_ARCHIVED") { repo.createBill(id, null, 100, ids[0], ids) }
        fails("AA_ROOM_ARCHIVED") { repo.startSettlement(id) }
        fails("AA_ROOM_ARCHIVED") { repo.reopenRoom(id) }
        fails("AA_ROOM_ARCHIVED") { repo.joinRoom(done.room.inviteCode, "Z") }
    }
}

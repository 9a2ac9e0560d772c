/*
 * Calls AaViewModel directly against InMemoryAaRepository and a real RecentRoomStore, checking
 * screens, redirects, owner-only refusals, input checks and how repository errors are turned into
 * messages. act runs a block of ViewModel calls and then idles the main looper so that their
 * posted work finishes before the test asserts; says runs a block and compares the resulting
 * message. Every ViewModel in a test shares repo and store, so a second ViewModel can continue the
 * first one's room and change its status.
 */
package com.aa.splitbill.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.aa.splitbill.data.InMemoryAaRepository
import com.aa.splitbill.data.RecentRoomStore
import com.aa.splitbill.domain.model.RoomStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AaViewModelTest {
    private val repo = InMemoryAaRepository()
    private val store = RecentRoomStore(ApplicationProvider.getApplicationContext())
    private val vm = AaViewModel(repo, store)
    /**
     * A getter, so every use reads the current state, not a snapshot.
     */
    private val s get() = vm.uiState.value

    /**
     * idle() runs all tasks due on the main looper without moving its clock forward.
     */
    private fun AaViewModel.act(block: AaViewModel.() -> Unit) = apply { block(); shadowOf(Looper.getMainLooper()).idle() }
    private fun says(message: String, block: AaViewModel.() -> Unit) = assertEquals(message, vm.act(block).uiState.value.message)

    @Test
    fun statusRedirectsAndRecentRoom() {
        vm.act { createRoom("R", "主") }
        assertEquals(s.room!!.id, store.readRoomId())
        // In settlement, asking for the add-bill or bill-list screen leaves the user on
        // Settlement.
        vm.act { showSettlement(); showAddBill() }
        assertEquals(AppScreen.Settlement, s.screen)
        vm.act { showBillList() }
        assertEquals(AppScreen.Settlement, s.screen)
        // Archiving clears the stored recent room, and the archived room keeps the Archived
        // screen.
        vm.act { archiveRoom(); showAddBill() }
        assertEquals(AppScreen.Archived to null, s.screen to store.readRoomId())
        vm.act { showBillList() }
        assertEquals(AppScreen.Archived, s.screen)
        // Archived members are not active in the in-memory repo, so the archived branch is unreachable.
        store.saveRoomId(s.room!!.id)
        says("你已不在该房间中") { continueRecentRoom() }
        assertNull(store.readRoomId())
    }

    @Test
    fun ownerOnlyChecks() {
        // The in-memory backend adds three demo members to a new room, which is why the preview
        // counts 4.
        vm.act { createRoom("R", "主"); enterRoomFromInvite() }
        says("房主需要等其他成员退出后才能退出") { leaveRoom() }
        assertEquals(AppScreen.RoomHome, s.screen)
        val code = s.room!!.inviteCode
        vm.act { previewRoomByInvite(code, "B") }
        assertEquals("R" to 4, s.invitePreview!!.roomName to s.invitePreview!!.memberCount)
        // After joining, this ViewModel acts as member "B", not the owner, so the owner-only calls
        // below are refused.
        vm.act { confirmJoinRoom() }
        says("只有房主可以刷新邀请码") { refreshInviteCode() }
        assertEquals(code, s.room!!.inviteCode)
        vm.act { showSettlement() }
        says("只有房主可以归档") { showArchiveConfirm() }
        assertEquals(false, s.showArchiveConfirm)
        says("只有房主可以归档") { archiveRoom() }
        // The refused archive leaves the room in Settling.
        assertEquals(RoomStatus.Settling, s.room!!.status)
        vm.act { reopenForEditing() }
        // A non-owner's leave succeeds and clears the stored recent room.
        says("已退出房间") { leaveRoom() }
        assertEquals(AppScreen.CreateRoom to null, s.screen to store.readRoomId())
    }

    @Test
    fun createBillChecksAmount() {
        vm.act { createRoom("R", "主"); enterRoomFromInvite() }
        // The first two members are the owner and one demo member.
        val (o, a) = s.members.map { it.id }
        // Both three decimal places and text that is not a number are refused with the same
        // message.
        listOf("1.234", "abc").forEach { says("请输入正确金额") { createBill("", it, o, listOf(o)) } }
        says("账单金额必须大于 0") { createBill("", "0", o, listOf(o)) }
        // 10000000 yuan is above the 9,999,999.99 limit, while the limit itself is accepted.
        says("单笔金额不能超过 9,999,999.99 元") { createBill("", "10000000", o, listOf(o)) }
        says("账单已保存") { createBill("", "9999999.99", o, listOf(o)) }
        // The input [a, "ghost", o, a] ends as [o, a]: the unknown id and the duplicate are
        // dropped, and the order follows the room's members, not the input.
        says("账单已保存") { createBill("", "12.5", o, listOf(a, "ghost", o, a)) }
        // The newest bill comes first in the list: 12.5 yuan is 1250 cents.
        assertEquals(1250L, s.bills.first().amountCents)
        assertEquals(listOf(o, a), s.lastParticipantMemberIds)
        assertEquals(setOf(o, a), s.participants.filter { it.billId == s.bills.first().id }.map { it.memberId }.toSet())
    }

    @Test
    fun inputChecks() {
        // Names are trimmed before they are checked, so a blank name counts as empty, and exactly
        // 40 (room) or 20 (nickname) characters pass once the spaces are trimmed.
        says("房间名称不能为空") { createRoom(" ", "n") }
        says("房间名称最多 40 个字符") { createRoom("x".repeat(41), "n") }
        says("昵称不能为空") { createRoom("R", " ") }
        says("昵称最多 20 个字符") { createRoom("R", "n".repeat(21)) }
        vm.act { createRoom(" ${"x".repeat(40)} ", " ${"n".repeat(20)} ") }
        assertEquals(AppScreen.InviteMembers, s.screen)
        says("邀请码不能为空") { previewRoomByInvite(" ", "n") }
        says("昵称不能为空") { previewRoomByInvite("1", " ") }
        says("昵称最多 20 个字符") { previewRoomByInvite("1", "n".repeat(21)) }
        vm.act { previewRoomByInvite(" ab1 ", " ${"n".repeat(20)} ") }
        // The invite code is trimmed and upper-cased before it is stored.
        assertEquals("AB1" to "n".repeat(20), s.pendingInviteCode to s.pendingNickname)
    }

    @Test
    fun repositoryErrorsMapped() {
        vm.act { createRoom("R", "主"); showAddBill() }
        // Through the shared store and repo, this second ViewModel opens the same room and moves
        // it into settlement.
        val other = AaViewModel(repo, store).act { continueRecentRoom(); showSettlement() }
        assertEquals(AppScreen.Settlement, other.uiState.value.screen)
        val o = s.members.single().id
        // The first ViewModel still believes the room is active; the repository refuses the bill,
        // and the refusal becomes a message plus a switch to Settlement.
        says("房间正在结算，返回修改后才能操作") { createBill("", "1", o, listOf(o)) }
        assertEquals(AppScreen.Settlement, s.screen)
        // Continuing a settling room opens the Settlement screen directly.
        assertEquals(AppScreen.Settlement, AaViewModel(repo, store).act { continueRecentRoom() }.uiState.value.screen)
        store.saveRoomId("gone")
        // An unknown stored id gives the room-not-found message and is cleared from the store.
        assertEquals("房间不存在" to null, AaViewModel(repo, store).act { continueRecentRoom() }.uiState.value.message to store.readRoomId())
    }
}

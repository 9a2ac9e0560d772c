/*
 * Runs each user flow against a Supabase-compatible server at the configured URL, giving every
 * user a fresh device context so that each has its own preferences files, and so its own session
 * and recent room. viewModel() builds a repository through AaRepositoryFactory, wraps it in an
 * AaViewModel and records the pair, so a test can still call the repository directly. Repository
 * calls finish asynchronously, so after each ViewModel call a test uses await(), which advances
 * Robolectric's main-looper clock step by step and polls uiState until a condition holds.
 * ownerWithRoom and joinedBy chain the create, preview and join calls, and wait for each screen
 * before making the next call.
 */
package com.aa.splitbill.data

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import com.aa.splitbill.domain.model.RoomStatus
import com.aa.splitbill.ui.AaUiState
import com.aa.splitbill.ui.AaViewModel
import com.aa.splitbill.ui.AppScreen
import com.sun.net.httpserver.HttpServer
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.realtime.realtime
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Each user flow on the Supabase backend, against the stand-in in stubs/ (started by run-tests.sh),
 * through the app's own factory, ViewModel and repository. Each user is a device of its own: its
 * own session and recent-room preferences.
 */
@RunWith(RobolectricTestRunner::class)
class SupabaseAaRepositoryTest {
    /**
     * Environment variables pick the server and anon key; when they are unset, a local URL and key
     * are used.
     */
    private val config = SupabaseConfig(
        System.getenv("AA_SUPABASE_URL") ?: "http://127.0.0.1:54321",
        System.getenv("AA_ANON_KEY") ?: "local-anon-key",
    )
    /**
     * Counts devices so that every tag is distinct; JUnit 4 makes a new test instance for each
     * test method, so the count restarts at 0 in each test.
     */
    private var devices = 0

    /**
     * Each call returns a new device, so two users never share a session unless a test passes the
     * same context to both.
     */
    private fun device(): Context {
        val tag = "device${devices++}"
        // Only getSharedPreferences is overridden: every preferences name gets the device tag in
        // front, so "aa_supabase_session" becomes, for example, "device0-aa_supabase_session".
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getSharedPreferences(name: String, mode: Int) =
                super.getSharedPreferences("$tag-$name", mode)
        }
    }

    /**
     * Filled only by viewModel(); getValue throws for a ViewModel that was not built there.
     */
    private val repositories = mutableMapOf<AaViewModel, AaRepository>()

    /**
     * Passing an existing context stands for the same device starting the app again, with its
     * stored session and recent room.
     */
    private fun viewModel(context: Context = device()) = AaRepositoryFactory.create(context, config).let { repository ->
        AaViewModel(repository, RecentRoomStore(context)).also { repositories[it] = repository }
    }

    /** The ViewModel's own repository, for calls that the ViewModel itself refuses. */
    private fun AaViewModel.repository() = repositories.getValue(this)

    /** The realtime channels that the ViewModel's repository holds open. */
    private fun AaViewModel.realtimeChannels() = (SupabaseAaRepository::class.java.getDeclaredField("realtimeClient")
        .apply { isAccessible = true }.get(repository()) as SupabaseClient).realtime.subscriptions

    /** Runs the main looper (stepMillis of its clock a step) until the condition holds. */
    private fun AaViewModel.await(what: String, stepMillis: Long = 50, condition: (AaUiState) -> Boolean) {
        // With the defaults this is at most 300 × 50 ms = 15 s of looper clock, and at least 300 ×
        // 20 ms = 6 s of real sleeping, before the wait fails.
        repeat(300) {
            // idleFor moves the paused main-looper clock forward, so delayed tasks posted by the
            // ViewModel run during this step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
            // The state must also not be busy, so a condition that holds while a request is still
            // running does not end the wait early.
            if (condition(uiState.value) && !uiState.value.isBusy) return
            // The real sleep gives work on other threads wall-clock time to finish, because
            // advancing the looper clock does not wait for those threads.
            Thread.sleep(20)
        }
        // The message carries the whole last state, which shows which step stalled.
        fail("$what; state: ${uiState.value}")
    }

    /**
     * The room name has spaces around it; the first test checks that the stored name is trimmed.
     */
    private fun ownerWithRoom(context: Context = device()): AaViewModel = viewModel(context).apply {
        createRoom(" 周末聚餐 ", "小明")
        await("room created") { it.screen == AppScreen.InviteMembers }
    }

    /**
     * Uses the invite code in the receiver's current state, so it must be called after any refresh
     * of the code has reached that state; each joiner gets a new device.
     */
    private fun AaViewModel.joinedBy(nickname: String): AaViewModel {
        val code = uiState.value.room!!.inviteCode
        return viewModel().apply {
            previewRoomByInvite(code, nickname)
            await("preview") { it.invitePreview != null }
            // Confirming uses the preview loaded by the previous step, which is why that preview
            // is awaited first.
            confirmJoinRoom()
            await("joined") { it.screen == AppScreen.RoomHome }
        }
    }

    @Test
    fun createRoomSignsInAndKeepsTheSessionInPreferences() {
        val context = device()
        val state = ownerWithRoom(context).uiState.value
        assertEquals("周末聚餐", state.room!!.name)
        // The invite code must be exactly six digits.
        assertTrue(state.room!!.inviteCode.matches(Regex("\\d{6}")))
        assertTrue(state.myMember!!.isOwner)
        // A token with exactly two dots has the three-part shape of a JWT, which shows that the
        // session was written to this device's preferences.
        assertTrue(context.getSharedPreferences("aa_supabase_session", 0).getString("access_token", null)!!.count { it == '.' } == 2)
    }

    @Test
    fun continueRecentRoomReusesTheStoredSessionAndForgetsArchivedRooms() {
        val context = device()
        val first = ownerWithRoom(context)
        val roomId = first.uiState.value.room!!.id

        // The same context gives the same preferences, so the new ViewModel already knows the
        // recent room when it is built.
        val again = viewModel(context)
        assertEquals(roomId, again.uiState.value.recentRoomId)
        again.continueRecentRoom()
        again.await("continued") { it.screen == AppScreen.RoomHome }
        // The same member id shows that the stored session was reused instead of a new sign-up
        // being made.
        assertEquals(first.uiState.value.myMember!!.id, again.uiState.value.myMember!!.id)

        // An expired access token is refreshed, and the user stays the same.
        val prefs = context.getSharedPreferences("aa_supabase_session", 0)
        val oldToken = prefs.getString("access_token", null)
        // An expiry of 0 makes the stored token count as expired, so the next request (entering
        // settlement) has to refresh it first.
        prefs.edit().putLong("expires_at", 0L).commit()
        again.showSettlement()
        again.await("settling") { it.screen == AppScreen.Settlement }
        assertNotEquals(oldToken, prefs.getString("access_token", null))
        assertEquals(first.uiState.value.myMember!!.id, again.uiState.value.myMember!!.id)

        again.archiveRoom()
        again.await("archived") { it.screen == AppScreen.Archived }
        // Archiving clears the recent room, so its id is saved again here to make
        // continueRecentRoom reach an archived room.
        RecentRoomStore(context).saveRoomId(roomId)
        val later = viewModel(context)
        later.continueRecentRoom()
        later.await("archived room forgotten") { it.message == "上一个房间已归档，可以创建新房间" }
        // The archived room is dropped from the store as well as reported.
        assertEquals(null, RecentRoomStore(context).readRoomId())
    }

    @Test
    fun joinRoomPreviewsThenJoinsAndRejectsUnknownCodes() {
        val owner = ownerWithRoom()
        val guest = viewModel()
        // A seven-character code cannot match any six-digit invite code.
        guest.previewRoomByInvite("000000x", "小红")
        guest.await("invalid code") { it.message == "邀请码无效" }

        guest.previewRoomByInvite(owner.uiState.value.room!!.inviteCode, "小红")
        guest.await("preview") { it.invitePreview != null }
        assertEquals("周末聚餐", guest.uiState.value.invitePreview!!.roomName)
        // Only the owner is a member before the guest confirms.
        assertEquals(1, guest.uiState.value.invitePreview!!.memberCount)
        guest.confirmJoinRoom()
        guest.await("joined") { it.screen == AppScreen.RoomHome }
        // Members are listed in joining order, with the owner first.
        assertEquals(listOf("小明", "小红"), guest.uiState.value.members.map { it.nickname })
        assertTrue(guest.uiState.value.myMember!!.nickname == "小红" && !guest.uiState.value.myMember!!.isOwner)
    }

    @Test
    fun inviteMembersRefreshesTheCodeAndRemovesMembersOwnerOnly() {
        val owner = ownerWithRoom()
        val oldCode = owner.uiState.value.room!!.inviteCode
        val guest = owner.joinedBy("小红")
        val third = owner.joinedBy("小刚")
        val guestId = guest.uiState.value.myMember!!.id

        val roomId = owner.uiState.value.room!!.id
        // The server's own rejection reaches the caller as an exception whose message is the error
        // code; runCatching captures it.
        val notOwner = runCatching { runBlocking { third.repository().removeMember(roomId, guestId) } }
        assertEquals("AA_NOT_ROOM_OWNER", notOwner.exceptionOrNull()?.message)

        owner.refreshInviteCode()
        owner.await("new code") { it.message == "邀请码已刷新" }
        assertNotEquals(oldCode, owner.uiState.value.room!!.inviteCode)

        // The guest pays 30 for itself, which ties the guest to a bill so that the removal below
        // is refused.
        guest.createBill("", "30", guestId, listOf(guestId))
        guest.await("bill saved") { it.screen == AppScreen.BillList }
        owner.removeMember(guestId)
        owner.await("has bills") { it.message == "成员已关联账单，不能移除或退出" }
        // The third member has no bills, so removing them succeeds and leaves two members.
        owner.removeMember(third.uiState.value.myMember!!.id)
        owner.await("removed") { it.message == "成员已移除" }
        assertEquals(listOf("小明", "小红"), owner.uiState.value.members.map { it.nickname })
        // The owner has stayed on the invite screen since creating the room; this call moves it to
        // the room home.
        owner.enterRoomFromInvite()
        owner.await("room home") { it.screen == AppScreen.RoomHome }
    }

    @Test
    fun roomHomeLeaveRoomAndMemberLimit() {
        val owner = ownerWithRoom()
        // The owner plus seven guests makes eight members, the limit named in the rejection below.
        val guests = (1..7).map { owner.joinedBy("成员$it") }
        val ninth = viewModel()
        // The preview still succeeds for a full room; only the confirmation is refused.
        ninth.previewRoomByInvite(owner.uiState.value.room!!.inviteCode, "第九人")
        ninth.await("preview") { it.invitePreview != null }
        ninth.confirmJoinRoom()
        ninth.await("limit") { it.message == "房间成员已达 8 人上限" }

        // When a non-owner leaves, that user returns to the create-room screen.
        guests.last().leaveRoom()
        guests.last().await("left") { it.message == "已退出房间" && it.screen == AppScreen.CreateRoom }
        // The owner's state is loaded again explicitly, and the count drops from 8 to 7.
        owner.refreshCurrentRoom()
        owner.await("member gone") { it.members.size == 7 }
    }

    @Test
    fun addBillBillListSettlementAndArchive() {
        val owner = ownerWithRoom()
        val guest = owner.joinedBy("小红")
        val ownerId = owner.uiState.value.myMember!!.id
        val guestId = guest.uiState.value.myMember!!.id
        // The owner's state was loaded before the guest joined, so it is refreshed before bills
        // name the guest.
        owner.refreshCurrentRoom()
        owner.await("guest in") { it.members.size == 2 }

        // 100.01 parses to 10001 cents; split between two people that is 5000 each with 1 cent
        // left over, and the extra cent goes to the payer (the owner), giving 5001.
        owner.createBill(" 晚饭 ", "100.01", ownerId, listOf(ownerId, guestId))
        owner.await("bill saved") { it.bills.size == 1 }
        // An empty title is stored as null, which is how the bill deletion below finds this bill.
        owner.createBill("", "20", guestId, listOf(guestId))
        owner.await("second bill") { it.bills.size == 2 }
        val dinner = owner.uiState.value.bills.single { it.title == "晚饭" }
        assertEquals(10001L, dinner.amountCents)
        assertEquals(
            setOf(ownerId to 5001L, guestId to 5000L),
            owner.uiState.value.participants.filter { it.billId == dinner.id }.map { it.memberId to it.shareCents }.toSet(),
        )
        owner.deleteBill(owner.uiState.value.bills.single { it.title == null }.id)
        owner.await("deleted") { it.bills.size == 1 && it.message == "账单已删除" }

        // A non-owner may start settlement, and the owner's state must then show the same Settling
        // status.
        guest.showSettlement()
        guest.await("settling") { it.room?.status == RoomStatus.Settling }
        owner.await("owner sees settling") { it.room?.status == RoomStatus.Settling }
        // While the room is settling, creating a bill is refused and the owner is sent to the
        // Settlement screen.
        owner.createBill("", "1", ownerId, listOf(ownerId))
        owner.await("locked") { it.screen == AppScreen.Settlement && it.message == "房间正在结算，返回修改后才能操作" }
        // The guest paid nothing and owes 5000 for dinner, so the guest's net is -5000.
        assertEquals(-5000L, owner.uiState.value.settlementPreview.balances.single { it.memberId == guestId }.netCents)

        owner.reopenForEditing()
        owner.await("reopened") { it.room?.status == RoomStatus.Active && it.screen == AppScreen.BillList }
        owner.showSettlement()
        owner.await("settling") { it.screen == AppScreen.Settlement }
        // The archive confirmation is opened first, and then the archive call is made.
        owner.showArchiveConfirm()
        owner.archiveRoom()
        owner.await("archived") { it.screen == AppScreen.Archived }
        // Only dinner is left, so exactly one transfer settles it: the guest pays the owner 5000.
        val transfer = owner.uiState.value.finalSettlements.single()
        assertEquals(Triple(guestId, ownerId, 5000L), Triple(transfer.fromMemberId, transfer.toMemberId, transfer.amountCents))
        assertEquals(listOf("小明", "小红"), owner.uiState.value.members.map { it.nickname })
        assertEquals(ownerId, owner.uiState.value.archive!!.createdByMemberId)

        // The guest's state is out of date, so a refresh has to bring in both the archive and its
        // transfer.
        guest.refreshCurrentRoom()
        guest.await("guest sees the archive") { it.screen == AppScreen.Archived && it.finalSettlements.size == 1 }
    }

    @Test
    fun liveUpdatesReachTheOpenRoomWithoutARefresh() {
        // Small clock steps keep the whole test far below the 45 s polling interval.
        val owner = ownerWithRoom()
        val guest = owner.joinedBy("小红")
        // Sixty rounds of one 10 ms clock step plus 25 ms of real sleep each give the guest's
        // realtime subscription time to open before any change happens.
        repeat(60) { guest.await("subscribing", stepMillis = 10) { true }.also { Thread.sleep(25) } }
        // The third member joins on another device; the guest has to learn of it with no refresh
        // call.
        owner.joinedBy("小刚")
        guest.await("member arrives", stepMillis = 10) { it.members.size == 3 }
        val ownerId = owner.uiState.value.myMember!!.id
        owner.createBill("打车", "12", ownerId, listOf(ownerId))
        guest.await("bill arrives", stepMillis = 10) { it.bills.size == 1 }
        owner.showSettlement()
        guest.await("settlement arrives", stepMillis = 10) {
            it.screen == AppScreen.Settlement && it.message == "已进入结算，账单暂时锁定"
        }

        // Leaving the room removes its channel.
        assertEquals(1, guest.realtimeChannels().size)
        // Leaving for the create-room screen must close the room's one channel.
        guest.showCreateRoom()
        guest.await("channel removed", stepMillis = 10) { guest.realtimeChannels().isEmpty() }
    }

    @Test
    fun aRejectedTokenOrAFailedRefreshKeepsTheSameUser() {
        val context = device()
        val owner = ownerWithRoom(context)
        val roomId = owner.uiState.value.room!!.id
        val memberId = owner.uiState.value.myMember!!.id
        val repository = owner.repository()
        val prefs = context.getSharedPreferences("aa_supabase_session", 0)

        // The server rejects a token that has not expired here: two calls at once refresh it.
        prefs.edit().putString("access_token", "rejected.by.server").commit()
        // Running on Dispatchers.IO lets both fetches run on separate threads at the same time;
        // awaitAll returns their results in the order they were started.
        val members = runBlocking(Dispatchers.IO) {
            List(2) { async { repository.fetchRoomHome(roomId).currentMember.id } }.awaitAll()
        }
        // Both concurrent calls resolve to the same member, so refreshing a rejected token neither
        // splits nor replaces the user.
        assertEquals(listOf(memberId, memberId), members)

        // A refresh that the network drops fails the call and keeps the session for the next one.
        prefs.edit().putLong("expires_at", 0L).commit()
        // Port 0 lets the operating system pick a free loopback port, which is read back when the
        // repository is built.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The token endpoint closes the exchange without any response, so the refresh fails on the
        // network.
        server.createContext("/auth/v1/token") { it.close() }
        // Sign-up answers successfully with a different token, so if the repository fell back to
        // signing up, it would get a new identity; the final assertion shows that this does not
        // happen.
        server.createContext("/auth/v1/signup") { exchange ->
            val body = """{"access_token":"someone.else","expires_in":3600}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // This repository shares the device's preferences with the first one but sends its
        // requests to the local server.
        val offline = SupabaseAaRepository(context, SupabaseConfig("http://127.0.0.1:${server.address.port}", config.anonKey))
        val failed = runCatching { runBlocking { offline.fetchRoomHome(roomId) } }.exceptionOrNull()
        server.stop(0)
        // The failed refresh must surface as an IOException; the assertion message shows what was
        // thrown instead.
        assertTrue("$failed", failed is IOException)
        // The session is still stored, so the original repository refreshes against the real
        // server and stays the same member.
        assertEquals(memberId, runBlocking { repository.fetchRoomHome(roomId) }.currentMember.id)
    }
}

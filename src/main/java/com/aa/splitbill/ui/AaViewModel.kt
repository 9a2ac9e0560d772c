/*
 * Drives the split-bill screens from one AaUiState flow. Each user action either stops early with
 * a validation message or goes through runRepositoryAction, which sets a busy flag, runs a
 * repository call and turns failure codes into messages. A returned RoomSnapshot is passed to
 * applySnapshot, which rebuilds the room part of the state, recomputes the settlement preview,
 * stores the room id and starts or stops a realtime observer. Two background paths keep a loaded
 * room current: a polling loop started in init and a debounced change flow per room. Both paths
 * call refreshRoomIfNeeded, and roomChangesJob and observedRoomId must always be set or cleared
 * together.
 */
package com.aa.splitbill.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.aa.splitbill.data.AaRepository
import com.aa.splitbill.data.AaRepositoryFactory
import com.aa.splitbill.data.RecentRoomStore
import com.aa.splitbill.data.RoomSnapshot
import com.aa.splitbill.domain.model.RoomStatus
import com.aa.splitbill.domain.settlement.SettlementCalculator
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AaViewModel(
    private val repository: AaRepository,
    private val recentRoomStore: RecentRoomStore
) : ViewModel() {
    /**
     * The first state already carries the stored room id, so the start screen can offer to
     * continue that room before any network call.
     */
    private val _uiState = MutableStateFlow(AaUiState(recentRoomId = recentRoomStore.readRoomId()))
    val uiState: StateFlow<AaUiState> = _uiState.asStateFlow()

    /**
     * The job and observedRoomId form one pair: startRoomChangeObserver reads both to avoid
     * subscribing twice, and stopRoomChangeObserver clears both.
     */
    private var roomChangesJob: Job? = null
    private var observedRoomId: String? = null

    init {
        // The loop lives as long as viewModelScope, but each tick does nothing unless a room is
        // loaded and the screen wants refreshing.
        startRoomRefreshLoop()
    }

    fun showCreateRoom() {
        stopRoomChangeObserver()
        // Replacing the whole state drops the loaded room, so later refreshes find no room id and
        // return at once.
        _uiState.value = AaUiState(recentRoomId = recentRoomStore.readRoomId())
    }

    fun showJoinRoom() {
        stopRoomChangeObserver()
        _uiState.update { AaUiState(screen = AppScreen.JoinRoom, recentRoomId = recentRoomStore.readRoomId()) }
    }

    fun continueRecentRoom() {
        // The id in state comes first and the store is the fallback; if neither has an id, nothing
        // happens.
        val roomId = _uiState.value.recentRoomId ?: recentRoomStore.readRoomId() ?: return
        runRepositoryAction {
            val snapshot = repository.getMyMember(roomId)
            // An archived room is not reopened. It is removed from the store and the user gets a
            // fresh start state with a message.
            if (snapshot.room.status == RoomStatus.Archived) {
                recentRoomStore.clear()
                stopRoomChangeObserver()
                _uiState.value = AaUiState(message = "上一个房间已归档，可以创建新房间")
                return@runRepositoryAction
            }
            // Here the status is Active or Settling, so the user lands on RoomHome or is sent to
            // Settlement.
            applySnapshot(snapshot, targetScreenForRoomStatus(snapshot.room.status, AppScreen.RoomHome))
        }
    }

    fun showAddBill() {
        _uiState.update {
            // Navigation is limited by status, and the same guard appears in the two methods
            // below: a settling room can only show Settlement and an archived one only Archived.
            // No room, or an Active room, opens the requested screen.
            val screen = when (it.room?.status) {
                RoomStatus.Settling -> AppScreen.Settlement
                RoomStatus.Archived -> AppScreen.Archived
                else -> AppScreen.AddBill
            }
            it.copy(screen = screen, message = null)
        }
    }

    fun showBillList() {
        _uiState.update {
            val screen = when (it.room?.status) {
                RoomStatus.Settling -> AppScreen.Settlement
                RoomStatus.Archived -> AppScreen.Archived
                else -> AppScreen.BillList
            }
            it.copy(screen = screen, message = null)
        }
    }

    fun backToRoom() {
        _uiState.update {
            val screen = when (it.room?.status) {
                RoomStatus.Settling -> AppScreen.Settlement
                RoomStatus.Archived -> AppScreen.Archived
                else -> AppScreen.RoomHome
            }
            it.copy(screen = screen, message = null, showArchiveConfirm = false)
        }
    }

    fun createRoom(roomName: String, ownerNickname: String) {
        val cleanRoomName = roomName.trim()
        val cleanNickname = ownerNickname.trim()
        // Checks run on trimmed values in this order, and the first failure shows its message and
        // stops; for example, a name of three spaces trims to empty and fails the first check.
        if (cleanRoomName.isEmpty()) return showMessage("房间名称不能为空")
        if (cleanRoomName.length > 40) return showMessage("房间名称最多 40 个字符")
        if (cleanNickname.isEmpty()) return showMessage("昵称不能为空")
        if (cleanNickname.length > 20) return showMessage("昵称最多 20 个字符")
        runRepositoryAction {
            val snapshot = repository.createRoom(cleanRoomName, cleanNickname)
            applySnapshot(snapshot, AppScreen.InviteMembers)
        }
    }

    fun previewRoomByInvite(inviteCode: String, nickname: String) {
        // Uppercasing makes "ab12" and "AB12" look up the same invite.
        val cleanCode = inviteCode.trim().uppercase()
        val cleanNickname = nickname.trim()
        if (cleanCode.isEmpty()) return showMessage("邀请码不能为空")
        if (cleanNickname.isEmpty()) return showMessage("昵称不能为空")
        if (cleanNickname.length > 20) return showMessage("昵称最多 20 个字符")
        runRepositoryAction {
            // Only a preview is fetched here; the code and nickname are kept so that
            // confirmJoinRoom can join with exactly the values that were previewed.
            val preview = repository.previewRoomByInvite(cleanCode)
            _uiState.update {
                it.copy(
                    invitePreview = preview,
                    pendingInviteCode = cleanCode,
                    pendingNickname = cleanNickname,
                    message = null
                )
            }
        }
    }

    fun dismissInvitePreview() {
        _uiState.update { it.copy(invitePreview = null, pendingInviteCode = null, pendingNickname = null, message = null) }
    }

    fun confirmJoinRoom() {
        // Both values exist only after a successful preview; dismissInvitePreview and every
        // applySnapshot clear them, so a stale confirm returns silently.
        val code = _uiState.value.pendingInviteCode ?: return
        val nick = _uiState.value.pendingNickname ?: return
        runRepositoryAction {
            val snapshot = repository.joinRoom(code, nick)
            applySnapshot(snapshot, AppScreen.RoomHome)
        }
    }

    fun enterRoomFromInvite() {
        val roomId = _uiState.value.room?.id ?: return
        runRepositoryAction {
            // The snapshot from simulateMembersJoined replaces the invite screen with the room
            // home.
            val snapshot = repository.simulateMembersJoined(roomId)
            applySnapshot(snapshot, AppScreen.RoomHome)
        }
    }

    fun refreshInviteCode() {
        val roomId = _uiState.value.room?.id ?: return
        // A null member or a null isOwner counts as not the owner, so the repository is not
        // called.
        if (_uiState.value.myMember?.isOwner != true) return showMessage("只有房主可以刷新邀请码")
        runRepositoryAction {
            val snapshot = repository.refreshInviteCode(roomId)
            applySnapshot(snapshot, AppScreen.InviteMembers, "邀请码已刷新")
        }
    }

    fun createBill(title: String, amountInput: String, payerMemberId: String?, participantMemberIds: List<String>) {
        val roomId = _uiState.value.room?.id ?: return
        // Parsing happens before the checks so that null, zero, negative and too-large amounts
        // each get their own message.
        val amountCents = parseAmountCents(amountInput)
        val memberIds = _uiState.value.members.map { it.id }
        // The list keeps room member order and drops ids that are not in the room; members [a, b,
        // c] with input [c, x, a] give [a, c].
        val cleanParticipants = memberIds.filter { it in participantMemberIds }
        if (amountCents == null) return showMessage("请输入正确金额")
        if (amountCents <= 0) return showMessage("账单金额必须大于 0")
        // MaxAmountCents is 999,999,999 cents, which is the 9,999,999.99 shown in the message.
        if (amountCents > MaxAmountCents) return showMessage("单笔金额不能超过 9,999,999.99 元")
        if (payerMemberId == null) return showMessage("请选择付款人")
        if (cleanParticipants.isEmpty()) return showMessage("参与人不能为空")
        if (title.trim().length > 40) return showMessage("账单名称最多 40 个字符")
        runRepositoryAction {
            val snapshot = repository.createBill(roomId, title, amountCents, payerMemberId, cleanParticipants)
            applySnapshot(snapshot, AppScreen.BillList, "账单已保存")
            // This is set after applySnapshot, because that copy does not touch
            // lastParticipantMemberIds.
            _uiState.update { it.copy(lastParticipantMemberIds = cleanParticipants) }
        }
    }

    fun deleteBill(billId: String) {
        runRepositoryAction {
            val snapshot = repository.deleteBill(billId)
            applySnapshot(snapshot, AppScreen.BillList, "账单已删除")
        }
    }

    fun removeMember(memberId: String) {
        val roomId = _uiState.value.room?.id ?: return
        runRepositoryAction {
            val snapshot = repository.removeMember(roomId, memberId)
            applySnapshot(snapshot, AppScreen.InviteMembers, "成员已移除")
        }
    }

    fun leaveRoom() {
        val roomId = _uiState.value.room?.id ?: return
        // The owner may leave only when the members list from the last snapshot has just the owner
        // in it.
        if (_uiState.value.myMember?.isOwner == true && _uiState.value.members.size > 1) {
            return showMessage("房主需要等其他成员退出后才能退出")
        }
        runRepositoryAction {
            // leaveRoom returns no snapshot, so the state is reset by hand and the room is
            // forgotten.
            repository.leaveRoom(roomId)
            recentRoomStore.clear()
            stopRoomChangeObserver()
            _uiState.value = AaUiState(message = "已退出房间")
        }
    }

    fun showSettlement() {
        val roomId = _uiState.value.room?.id ?: return
        runRepositoryAction {
            // The new Settling status takes the user to Settlement; the preview there is
            // recomputed from the same snapshot.
            val snapshot = repository.startSettlement(roomId)
            applySnapshot(snapshot, AppScreen.Settlement)
        }
    }

    fun reopenForEditing() {
        val roomId = _uiState.value.room?.id ?: return
        runRepositoryAction {
            val snapshot = repository.reopenRoom(roomId)
            applySnapshot(snapshot, AppScreen.BillList, "已返回修改")
        }
    }

    fun showArchiveConfirm() {
        if (_uiState.value.myMember?.isOwner != true) return showMessage("只有房主可以归档")
        _uiState.update { it.copy(showArchiveConfirm = true, message = null) }
    }

    fun dismissArchiveConfirm() {
        _uiState.update { it.copy(showArchiveConfirm = false) }
    }

    fun archiveRoom() {
        val roomId = _uiState.value.room?.id ?: return
        // The confirm dialog is closed on both paths, so a failed owner check does not leave it
        // open.
        if (_uiState.value.myMember?.isOwner != true) {
            _uiState.update { it.copy(showArchiveConfirm = false) }
            return showMessage("只有房主可以归档")
        }
        _uiState.update { it.copy(showArchiveConfirm = false) }
        runRepositoryAction {
            val snapshot = repository.archiveRoom(roomId)
            recentRoomStore.clear()
            // rememberRoom is false, so the store stays cleared and recentRoomId is read back from
            // the now-empty store.
            applySnapshot(snapshot, AppScreen.Archived, "房间已归档", rememberRoom = false)
        }
    }

    fun clearMessage() {
        _uiState.update { it.copy(message = null) }
    }

    fun refreshCurrentRoom() {
        viewModelScope.launch {
            // skipBusy is false, so a manual refresh runs even while an action is busy, and no
            // status-change message is shown.
            refreshRoomIfNeeded(showStatusMessage = false, skipBusy = false)
        }
    }

    private fun runRepositoryAction(block: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, message = null) }
            runCatching { block() }
                .onFailure { throwable ->
                    when (throwable.message) {
                        "AA_NOT_ROOM_MEMBER", "AA_ROOM_NOT_FOUND" -> {
                            // A lost membership or a missing room ends the session: the room is
                            // forgotten, observing stops and the start state is shown.
                            recentRoomStore.clear()
                            stopRoomChangeObserver()
                            _uiState.value = AaUiState(message = mapErrorMessage(throwable.message))
                        }
                        "AA_ROOM_ARCHIVED", "AA_ROOM_SETTLING" -> {
                            // For an archived or settling room, the message is shown first and
                            // then the room is reloaded, so the screen follows the real status.
                            showMessage(mapErrorMessage(throwable.message))
                            refreshRoomIfNeeded(showStatusMessage = false, skipBusy = false)
                        }
                        else -> showMessage(mapErrorMessage(throwable.message))
                    }
                }
            _uiState.update { it.copy(isBusy = false) }
        }
    }

    private fun startRoomRefreshLoop() {
        viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first poll happens one interval (45 s) after
                // creation and not at once.
                delay(RoomRefreshIntervalMillis)
                refreshRoomIfNeeded(showStatusMessage = true, skipBusy = true)
            }
        }
    }

    private fun startRoomChangeObserver(roomId: String) {
        // Repeated snapshots for the same room, such as from every refresh, keep the running
        // subscription.
        if (observedRoomId == roomId && roomChangesJob?.isActive == true) return
        stopRoomChangeObserver()
        observedRoomId = roomId
        roomChangesJob = viewModelScope.launch {
            // Debouncing folds a burst of changes into one fetch: three events within 400 ms cause
            // one refresh, 400 ms after the last one.
            repository.observeRoomChanges(roomId)
                .debounce(RoomRealtimeDebounceMillis)
                .catch { error ->
                    // Forgets the observed room once the flow fails, so the next snapshot
                    // subscribes again.
                    observedRoomId = null
                    // The flow ends after this, and the polling loop is left as the only source of
                    // updates until a new snapshot resubscribes.
                    showMessage("实时更新连接失败，正在自动轮询")
                }
                .collect {
                    // skipBusy is true, so realtime refreshes do not run while a user action is
                    // busy.
                    refreshRoomIfNeeded(showStatusMessage = true, skipBusy = true)
                }
        }
    }

    private fun stopRoomChangeObserver() {
        roomChangesJob?.cancel()
        roomChangesJob = null
        observedRoomId = null
    }

    private suspend fun refreshRoomIfNeeded(showStatusMessage: Boolean, skipBusy: Boolean) {
        // The state is read once here and read again after the fetch, because the user may have
        // switched rooms in between.
        val currentState = _uiState.value
        val roomId = currentState.room?.id ?: return
        if (!currentState.screen.shouldRefreshRoom()) return
        if (skipBusy && currentState.isBusy) return

        runCatching { repository.fetchRoomHome(roomId) }
            .onSuccess { snapshot ->
                val latestState = _uiState.value
                // A snapshot that arrives after the user left this room is dropped.
                if (latestState.room?.id != roomId) return@onSuccess
                val oldRoomStatus = latestState.room?.status
                // A message appears only on a status change. For example, Active to Settling gives
                // the settlement notice, while Settling to Settling gives none.
                val statusMessage = when {
                    showStatusMessage && oldRoomStatus != RoomStatus.Archived && snapshot.room.status == RoomStatus.Archived -> {
                        "房间已归档，当前只读"
                    }
                    showStatusMessage && oldRoomStatus != RoomStatus.Settling && snapshot.room.status == RoomStatus.Settling -> {
                        "已进入结算，账单暂时锁定"
                    }
                    showStatusMessage && oldRoomStatus == RoomStatus.Settling && snapshot.room.status == RoomStatus.Active -> {
                        "已返回记账，可以继续修改"
                    }
                    else -> null
                }
                // An archived room is forgotten here, and rememberRoom below is false for it, so
                // the store is not filled again.
                if (snapshot.room.status == RoomStatus.Archived) {
                    recentRoomStore.clear()
                }
                applySnapshot(
                    snapshot = snapshot,
                    targetScreen = targetScreenForRoomStatus(snapshot.room.status, latestState.screen),
                    message = statusMessage,
                    preserveTransientState = true,
                    rememberRoom = snapshot.room.status != RoomStatus.Archived
                )
            }
            .onFailure { throwable ->
                if (throwable.message in setOf("AA_ROOM_NOT_FOUND", "AA_NOT_ROOM_MEMBER") && _uiState.value.room?.id == roomId) {
                    recentRoomStore.clear()
                    stopRoomChangeObserver()
                    _uiState.value = AaUiState(message = mapErrorMessage(throwable.message))
                }
            }
    }

    private fun applySnapshot(
        snapshot: RoomSnapshot,
        targetScreen: AppScreen,
        message: String? = null,
        preserveTransientState: Boolean = false,
        rememberRoom: Boolean = true
    ) {
        if (rememberRoom) {
            // Every snapshot that should be remembered overwrites the stored id, so "continue
            // recent room" always opens the last room applied.
            recentRoomStore.saveRoomId(snapshot.room.id)
        }
        // The preview is recomputed from members, bills and participants for every snapshot, while
        // finalSettlements are taken as they come from the snapshot.
        val settlementPreview = SettlementCalculator.calculate(
            roomId = snapshot.room.id,
            members = snapshot.members,
            bills = snapshot.bills,
            participants = snapshot.participants
        )
        _uiState.update {
            it.copy(
                screen = targetScreen,
                room = snapshot.room,
                myMember = snapshot.currentMember,
                members = snapshot.members,
                bills = snapshot.bills,
                participants = snapshot.participants,
                settlementPreview = settlementPreview,
                finalSettlements = snapshot.settlements,
                archive = snapshot.archive,
                invitePreview = null,
                pendingInviteCode = null,
                pendingNickname = null,
                showArchiveConfirm = if (preserveTransientState && targetScreen == AppScreen.Settlement && snapshot.room.status == RoomStatus.Settling) {
                    it.showArchiveConfirm
                } else {
                    false
                },
                recentRoomId = if (rememberRoom) snapshot.room.id else recentRoomStore.readRoomId(),
                message = if (preserveTransientState && message == null) it.message else message
            )
        }
        // Observing runs only for live screens of a non-archived room; any other screen stops it.
        if (targetScreen.shouldRefreshRoom() && snapshot.room.status != RoomStatus.Archived) {
            startRoomChangeObserver(snapshot.room.id)
        } else {
            stopRoomChangeObserver()
        }
    }

    private fun showMessage(message: String) {
        _uiState.update { it.copy(message = message) }
    }

    /**
     * Converts text to cents with no rounding. "12.5" has scale 1 and gives 1250, "12.345" has
     * scale 3 and gives null, and "1e3" has scale -3 and gives 100000. Parse errors, and values
     * too large for a Long, are caught and become null. Negative input parses, for example "-1"
     * gives -100, and is rejected by the caller.
     */
    private fun parseAmountCents(input: String): Long? {
        val value = input.trim()
        if (value.isEmpty()) return null
        return try {
            BigDecimal(value).takeIf { it.scale() <= 2 }
                ?.multiply(BigDecimal(100))
                ?.setScale(0, RoundingMode.UNNECESSARY)
                ?.longValueExact()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Known codes map to fixed text, any other non-blank code is shown as it is, and a null or
     * blank code gets the generic fallback.
     */
    private fun mapErrorMessage(code: String?): String {
        return when (code) {
            "AA_BILL_TITLE_INVALID" -> "账单名称不合法"
            "AA_NICKNAME_INVALID" -> "昵称不合法"
            "AA_INVITE_CODE_INVALID" -> "邀请码无效"
            "AA_INVITE_CODE_EXPIRED" -> "邀请码已过期，请联系房主刷新"
            "AA_ROOM_ARCHIVED" -> "房间已归档，不能继续操作"
            "AA_ROOM_SETTLING" -> "房间正在结算，返回修改后才能操作"
            "AA_NOT_ROOM_MEMBER" -> "你已不在该房间中"
            "AA_NOT_ROOM_OWNER" -> "只有房主可以操作"
            "AA_PARTICIPANTS_EMPTY" -> "参与人不能为空"
            "AA_BILL_AMOUNT_INVALID" -> "账单金额不合法"
            "AA_BILL_NOT_FOUND" -> "账单不存在"
            "AA_ROOM_MEMBER_LIMIT" -> "房间成员已达 8 人上限"
            "AA_ROOM_OWNER_CANNOT_LEAVE" -> "房主需要等其他成员退出后才能退出"
            "AA_ROOM_NOT_SETTLING" -> "请先进入结算，再归档房间"
            "AA_ROOM_NOT_FOUND" -> "房间不存在"
            "AA_ROOM_NAME_INVALID" -> "房间名称不合法"
            "AA_MEMBER_NOT_FOUND" -> "成员不存在"
            "AA_MEMBER_HAS_BILLS" -> "成员已关联账单，不能移除或退出"
            "AA_UNAUTHENTICATED" -> "匿名身份已失效，请重试"
            "AA_FORBIDDEN" -> "无权限操作"
            "AA_INVITE_CODE_GENERATION_FAILED" -> "邀请码生成失败，请重试"
            "AA_SUPABASE_CONFIG_MISSING" -> "Supabase 配置缺失"
            else -> code?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        }
    }

    override fun onCleared() {
        // The polling loop ends when viewModelScope is cancelled as the ViewModel is cleared; this
        // call also resets the observer fields.
        stopRoomChangeObserver()
        super.onCleared()
    }

    companion object {
        private const val MaxAmountCents = 999_999_999L
        private const val RoomRefreshIntervalMillis = 45_000L
        private const val RoomRealtimeDebounceMillis = 400L

        /**
         * The application context is used so the repository and the store do not hold an Activity.
         * The cast means the factory always returns an AaViewModel, whatever class is asked for.
         */
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val appContext = context.applicationContext
                return AaViewModel(
                    repository = AaRepositoryFactory.create(appContext),
                    recentRoomStore = RecentRoomStore(appContext)
                ) as T
            }
        }
    }
}

/**
 * True for screens that show a live room. Start screens and the read-only archive return false,
 * which stops refreshing and observing.
 */
internal fun AppScreen.shouldRefreshRoom(): Boolean =
    when (this) {
        AppScreen.InviteMembers,
        AppScreen.RoomHome,
        AppScreen.AddBill,
        AppScreen.BillList,
        AppScreen.Settlement -> true
        AppScreen.CreateRoom,
        AppScreen.JoinRoom,
        AppScreen.Archived -> false
    }

/**
 * Active moves the user off Settlement to BillList, as after a reopen, and keeps any other screen.
 * Settling and Archived each force their own screen, whatever the current one is.
 */
internal fun targetScreenForRoomStatus(status: RoomStatus, currentScreen: AppScreen): AppScreen =
    when (status) {
        RoomStatus.Active -> if (currentScreen == AppScreen.Settlement) AppScreen.BillList else currentScreen
        RoomStatus.Settling -> AppScreen.Settlement
        RoomStatus.Archived -> AppScreen.Archived
    }

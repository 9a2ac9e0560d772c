/*
 * Keeps split-bill rooms in process memory, keyed by room id, and tracks one current member who
 * stands for the local user. Each call looks up the room's mutable state, checks its status with
 * requireEditable where it edits, changes members, bills, participants or settlements in place,
 * and returns a RoomSnapshot built from the updated state. Rooms move from Active to Settling and
 * back, and from Settling to Archived, which blocks all further edits. Failures are thrown as
 * IllegalStateException whose message is a code string. Nothing is persisted, and
 * observeRoomChanges never emits.
 */
package com.aa.splitbill.data

import com.aa.splitbill.domain.model.AaRoom
import com.aa.splitbill.domain.model.ArchiveRecord
import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import com.aa.splitbill.domain.model.MemberStatus
import com.aa.splitbill.domain.model.RoomStatus
import com.aa.splitbill.domain.model.SettlementTransfer
import com.aa.splitbill.domain.settlement.SettlementCalculator
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class InMemoryAaRepository : AaRepository {
    private val roomStates = mutableMapOf<String, MutableRoomState>()
    private var currentRoomId: String? = null
    /**
     * Decides who passes the owner check in refreshInviteCode, who leaves in leaveRoom, who is
     * recorded as creator of bills and archives, and which member a snapshot reports. It is not
     * tied to a room, so snapshot falls back to the owner when this id is not in the requested
     * room.
     */
    private var currentMemberId: String? = null

    /**
     * The room starts Active with a random six-digit invite code valid for seven days and the
     * owner as its only member, and that owner becomes the current member. Names are only trimmed.
     */
    override suspend fun createRoom(roomName: String, ownerNickname: String): RoomSnapshot {
        val now = now()
        val roomId = uuid()
        val ownerId = uuid()
        val room = AaRoom(
            id = roomId,
            name = roomName.trim(),
            inviteCode = generateInviteCode(),
            inviteCodeExpiresAt = inviteExpiresAt(),
            ownerMemberId = ownerId,
            status = RoomStatus.Active,
            createdAt = now,
        )
        val owner = Member(
            id = ownerId,
            roomId = roomId,
            nickname = ownerNickname.trim(),
            avatarColor = Palette[0],
            isOwner = true,
            joinedAt = now,
        )
        roomStates[roomId] = MutableRoomState(room = room, members = mutableListOf(owner))
        currentRoomId = roomId
        currentMemberId = ownerId
        return snapshot(roomId)
    }

    override suspend fun previewRoomByInvite(inviteCode: String): RoomInvitePreview {
        // Normalizing exactly as joinRoom does makes preview and join agree on which room a code
        // refers to.
        val code = inviteCode.trim().uppercase(Locale.US)
        // Unknown codes are previewed as a placeholder room.
        val state = roomStates.values.firstOrNull { it.room.inviteCode == code }
            ?: MutableRoomState(
                room = AaRoom(
                    id = "preview-$code",
                    name = "五一杭州旅行",
                    inviteCode = code,
                    inviteCodeExpiresAt = inviteExpiresAt(),
                    ownerMemberId = "preview-owner",
                    status = RoomStatus.Active,
                    createdAt = now(),
                ),
            )
        // The placeholder is Active, has no members and is not stored, so an unknown code previews
        // with memberCount 0, while a known room in Settling or Archived throws instead of
        // previewing.
        requireEditable(state)
        return RoomInvitePreview(
            roomName = state.room.name,
            memberCount = state.members.count { it.isActive },
            inviteCode = state.room.inviteCode,
            inviteCodeExpiresAt = state.room.inviteCodeExpiresAt,
        )
    }

    override suspend fun joinRoom(inviteCode: String, nickname: String): RoomSnapshot {
        val code = inviteCode.trim().uppercase(Locale.US)
        // Unknown codes create a local demo room to join.
        val state = roomStates.values.firstOrNull { it.room.inviteCode == code }
            ?: createLocalDemoRoom(code).also { roomStates[it.room.id] = it }
        // An unknown code stores a new demo room before this check, so a later preview or join
        // with the same code finds that room.
        requireEditable(state)
        val activeCount = state.members.count { it.isActive }
        // Only active members count, so Left members free their slots: with 8 active members the
        // next join throws, but after one is removed it succeeds.
        if (activeCount >= MaxMembers) {
            throw IllegalStateException("AA_ROOM_MEMBER_LIMIT")
        }
        val now = now()
        // A Left member with the same trimmed nickname is reactivated in place, keeping its id,
        // color and bill links. Matching is exact and case-sensitive, and an active member with
        // the same name does not stop a new member being added.
        val rejoin = state.members.firstOrNull { it.nickname == nickname.trim() && it.status == MemberStatus.Left }
        val member = if (rejoin != null) {
            rejoin.copy(status = MemberStatus.Active, nickname = nickname.trim(), joinedAt = now, leftAt = null)
                .also { state.members[state.members.indexOf(rejoin)] = it }
        } else {
            Member(
                id = uuid(),
                roomId = state.room.id,
                nickname = nickname.trim(),
                avatarColor = Palette[state.members.size % Palette.size],
                isOwner = false,
                joinedAt = now,
            ).also { state.members += it }
        }
        currentRoomId = state.room.id
        currentMemberId = member.id
        return snapshot(state.room.id)
    }

    /**
     * Succeeds only if the current member is an active member of this room, otherwise throws
     * AA_NOT_ROOM_MEMBER; an unknown room throws AA_ROOM_NOT_FOUND first.
     */
    override suspend fun getMyMember(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        val memberId = currentMemberId ?: throw IllegalStateException("AA_NOT_ROOM_MEMBER")
        val member = state.members.firstOrNull { it.id == memberId && it.isActive }
            ?: throw IllegalStateException("AA_NOT_ROOM_MEMBER")
        currentRoomId = roomId
        currentMemberId = member.id
        return snapshot(roomId)
    }

    /**
     * No status check, so this also works on Settling and Archived rooms.
     */
    override suspend fun fetchRoomHome(roomId: String): RoomSnapshot = snapshot(roomId)

    /**
     * The flow completes at once without emitting, so callers learn of changes only by fetching
     * again.
     */
    override fun observeRoomChanges(roomId: String): Flow<Unit> = emptyFlow()

    override suspend fun refreshInviteCode(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        requireEditable(state)
        // Only the owner as current member may refresh; the old code stops matching as soon as the
        // room is replaced.
        if (currentMemberId != state.room.ownerMemberId) {
            throw IllegalStateException("AA_NOT_ROOM_OWNER")
        }
        state.room = state.room.copy(
            inviteCode = generateInviteCode(),
            inviteCodeExpiresAt = inviteExpiresAt(),
        )
        return snapshot(roomId)
    }

    override suspend fun simulateMembersJoined(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        requireEditable(state)
        val existingNames = state.members.map { it.nickname }.toSet()
        // Names already in the room, Left members included, are skipped, so repeated calls add
        // nothing once all three exist.
        val names = listOf("张三", "李四", "王五").filterNot { it in existingNames }
        val availableSlots = MaxMembers - state.members.count { it.isActive }
        // Limited by free active slots: with 7 active members only the first missing name is
        // added.
        names.take(availableSlots).forEach { nickname ->
            state.members += Member(
                id = uuid(),
                roomId = roomId,
                nickname = nickname,
                avatarColor = Palette[state.members.size % Palette.size],
                isOwner = false,
                joinedAt = now(),
            )
        }
        return snapshot(roomId)
    }

    override suspend fun createBill(
        roomId: String,
        title: String?,
        amountCents: Long,
        payerMemberId: String,
        participantMemberIds: List<String>,
    ): RoomSnapshot {
        val state = requireState(roomId)
        requireEditable(state)
        // The range is 1 to 999,999,999 cents, so zero and negative amounts are rejected.
        if (amountCents !in 1..MaxAmountCents) {
            throw IllegalStateException("AA_BILL_AMOUNT_INVALID")
        }
        if (participantMemberIds.isEmpty()) {
            throw IllegalStateException("AA_PARTICIPANTS_EMPTY")
        }
        val activeIds = state.members.filter { it.isActive }.map { it.id }.toSet()
        // Payer and every participant must be active; the payer need not be among the
        // participants.
        if (payerMemberId !in activeIds || participantMemberIds.any { it !in activeIds }) {
            throw IllegalStateException("AA_MEMBER_NOT_FOUND")
        }
        val now = now()
        val billId = uuid()
        val bill = Bill(
            id = billId,
            roomId = roomId,
            title = title?.trim()?.ifEmpty { null },
            amountCents = amountCents,
            payerMemberId = payerMemberId,
            createdByMemberId = currentMemberId ?: payerMemberId,
            createdAt = now,
            updatedAt = now,
        )
        // The calculator returns pairs of member id and share in cents; each pair becomes a
        // BillParticipant linked by billId, appended after the bill itself.
        val splits = SettlementCalculator.splitEvenly(amountCents, payerMemberId, participantMemberIds)
        state.bills += bill
        state.participants += splits.map { (memberId, shareCents) ->
            BillParticipant(
                id = uuid(),
                roomId = roomId,
                billId = billId,
                memberId = memberId,
                shareCents = shareCents,
                createdAt = now,
            )
        }
        return snapshot(roomId)
    }

    override suspend fun deleteBill(billId: String): RoomSnapshot {
        // The room is found by searching every room's bills, so the index below is never negative.
        val state = roomStates.values.firstOrNull { r -> r.bills.any { it.id == billId } }
            ?: throw IllegalStateException("AA_BILL_NOT_FOUND")
        requireEditable(state)
        val index = state.bills.indexOfFirst { it.id == billId }
        val bill = state.bills[index]
        // Soft delete: the bill stays in the list, so it still counts as history in leaveRoom and
        // still reaches SettlementCalculator, while snapshot hides it. Deleting twice changes
        // nothing, but the room must still be Active.
        if (bill.deletedAt == null) {
            state.bills[index] = bill.copy(updatedAt = now(), deletedAt = now())
        }
        return snapshot(state.room.id)
    }

    override suspend fun removeMember(roomId: String, memberId: String): RoomSnapshot {
        val state = requireState(roomId)
        requireEditable(state)
        // The owner can never be removed.
        if (memberId == state.room.ownerMemberId) {
            throw IllegalStateException("AA_FORBIDDEN")
        }
        // Only non-deleted bills count; being payer, creator or participant of any one of them
        // blocks removal.
        val hasUnsettledBill = state.bills.any { bill ->
            bill.deletedAt == null && (
                bill.payerMemberId == memberId ||
                    bill.createdByMemberId == memberId ||
                    state.participants.any { it.billId == bill.id && it.memberId == memberId }
                )
        }
        if (hasUnsettledBill) {
            throw IllegalStateException("AA_MEMBER_HAS_BILLS")
        }
        val index = state.members.indexOfFirst { it.id == memberId }
        if (index < 0) {
            throw IllegalStateException("AA_MEMBER_NOT_FOUND")
        }
        // Marking Left instead of deleting keeps the member resolvable from existing bills and
        // allows a later rejoin.
        state.members[index] = state.members[index].copy(status = MemberStatus.Left, leftAt = now())
        return snapshot(roomId)
    }

    override suspend fun leaveRoom(roomId: String) {
        val state = requireState(roomId)
        requireEditable(state)
        val memberId = currentMemberId ?: throw IllegalStateException("AA_NOT_ROOM_MEMBER")
        val activeCount = state.members.count { it.isActive }
        // The owner may leave only as the last active member; an owner with two others gets
        // AA_ROOM_OWNER_CANNOT_LEAVE.
        if (memberId == state.room.ownerMemberId && activeCount > 1) {
            throw IllegalStateException("AA_ROOM_OWNER_CANNOT_LEAVE")
        }
        val hasUnsettledBill = state.bills.any { bill ->
            bill.deletedAt == null && (
                bill.payerMemberId == memberId ||
                    bill.createdByMemberId == memberId ||
                    state.participants.any { it.billId == bill.id && it.memberId == memberId }
                )
        }
        if (hasUnsettledBill) {
            throw IllegalStateException("AA_MEMBER_HAS_BILLS")
        }
        // The last member leaving removes the room, but only if it holds no history.
        if (activeCount <= 1) {
            // Deleted bills, participant rows, settlements or an archive all block removing the
            // room, and the same AA_MEMBER_HAS_BILLS code is reported.
            if (state.bills.isNotEmpty() || state.participants.isNotEmpty() || state.settlements.isNotEmpty() || state.archive != null) {
                throw IllegalStateException("AA_MEMBER_HAS_BILLS")
            }
            roomStates.remove(roomId)
            currentRoomId = null
            currentMemberId = null
            return
        }
        val index = state.members.indexOfFirst { it.id == memberId && it.isActive }
        if (index < 0) {
            throw IllegalStateException("AA_NOT_ROOM_MEMBER")
        }
        // Clearing the current ids means getMyMember then throws until the user joins again.
        state.members[index] = state.members[index].copy(status = MemberStatus.Left, leftAt = now())
        currentRoomId = null
        currentMemberId = null
    }

    override suspend fun startSettlement(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        when (state.room.status) {
            // Settling makes requireEditable reject edits until reopenRoom; calling again while
            // Settling is a no-op.
            RoomStatus.Active -> state.room = state.room.copy(status = RoomStatus.Settling)
            RoomStatus.Settling -> Unit
            RoomStatus.Archived -> throw IllegalStateException("AA_ROOM_ARCHIVED")
        }
        return snapshot(roomId)
    }

    override suspend fun reopenRoom(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        when (state.room.status) {
            RoomStatus.Settling -> state.room = state.room.copy(status = RoomStatus.Active)
            RoomStatus.Archived -> throw IllegalStateException("AA_ROOM_ARCHIVED")
            RoomStatus.Active -> Unit
        }
        return snapshot(roomId)
    }

    override suspend fun archiveRoom(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        // Archiving is idempotent, and an Active room is rejected, so only a Settling room is
        // archived.
        if (state.room.status == RoomStatus.Archived) {
            return snapshot(roomId)
        }
        if (state.room.status == RoomStatus.Active) {
            throw IllegalStateException("AA_ROOM_NOT_SETTLING")
        }
        val archivedAt = now()
        // Every member, in any status, and every bill, including soft-deleted ones, are passed to
        // the calculator unfiltered.
        val transfers = SettlementCalculator.calculate(roomId, state.members, state.bills, state.participants).transfers
        state.settlements.clear()
        // Transfers of zero or less are dropped; the rest replace any earlier settlements, marked
        // final with the archive time.
        state.settlements += transfers.filter { it.amountCents > 0 }.map {
            it.copy(status = "final", createdAt = archivedAt)
        }
        state.archive = ArchiveRecord(
            id = uuid(),
            roomId = roomId,
            createdByMemberId = currentMemberId ?: state.room.ownerMemberId,
            createdAt = archivedAt,
        )
        state.room = state.room.copy(
            status = RoomStatus.Archived,
            archivedAt = archivedAt,
        )
        // Left members keep their status, so an archived snapshot lists only members who were
        // active at archive time.
        state.members.replaceAll { member ->
            if (member.isActive) member.copy(status = MemberStatus.Archived, leftAt = archivedAt) else member
        }
        return snapshot(roomId)
    }

    private fun snapshot(roomId: String): RoomSnapshot {
        val state = requireState(roomId)
        // This may be a member who has left; when the current id is not in this room, the owner is
        // used, and every creation path adds an owner.
        val currentMember = state.members.firstOrNull { it.id == currentMemberId }
            ?: state.members.first { it.id == state.room.ownerMemberId }
        val memberSet = when (state.room.status) {
            RoomStatus.Active, RoomStatus.Settling -> state.members.filter { it.isActive }
            RoomStatus.Archived -> state.members.filter { it.status == MemberStatus.Archived }
        }
        return RoomSnapshot(
            room = state.room,
            currentMember = currentMember,
            members = memberSet.sortedBy { it.joinedAt },
            bills = state.bills.filter { it.deletedAt == null }.sortedByDescending { it.createdAt },
            participants = state.participants,
            settlements = state.settlements.sortedByDescending { it.amountCents },
            archive = state.archive,
        )
    }

    private fun requireState(roomId: String): MutableRoomState =
        roomStates[roomId] ?: throw IllegalStateException("AA_ROOM_NOT_FOUND")

    /**
     * Only Active allows edits; the status transition methods bypass this check.
     */
    private fun requireEditable(state: MutableRoomState) {
        when (state.room.status) {
            RoomStatus.Active -> Unit
            RoomStatus.Settling -> throw IllegalStateException("AA_ROOM_SETTLING")
            RoomStatus.Archived -> throw IllegalStateException("AA_ROOM_ARCHIVED")
        }
    }

    /**
     * Builds an Active room with a fixed name, the given code and a generated owner with a fixed
     * nickname; that owner is never made current, so only members who join act in it.
     */
    private fun createLocalDemoRoom(inviteCode: String): MutableRoomState {
        val now = now()
        val roomId = uuid()
        val ownerId = uuid()
        return MutableRoomState(
            room = AaRoom(
                id = roomId,
                name = "五一杭州旅行",
                inviteCode = inviteCode,
                inviteCodeExpiresAt = inviteExpiresAt(),
                ownerMemberId = ownerId,
                status = RoomStatus.Active,
                createdAt = now,
            ),
            members = mutableListOf(
                Member(
                    id = ownerId,
                    roomId = roomId,
                    nickname = "房主",
                    avatarColor = Palette[0],
                    isOwner = true,
                    joinedAt = now,
                ),
            ),
        )
    }

    /**
     * The upper bound is exclusive, giving codes from 100000 to 999999.
     */
    private fun generateInviteCode(): String = Random.nextInt(100000, 1000000).toString()

    /**
     * Timestamps are ISO-8601 UTC strings from Instant.toString.
     */
    private fun now(): String = Instant.now().toString()

    /**
     * The TTL is 7 * 24 * 60 * 60 = 604,800 seconds, seven days from now.
     */
    private fun inviteExpiresAt(): String = Instant.now().plusSeconds(InviteCodeTtlSeconds).toString()

    private fun uuid(): String = UUID.randomUUID().toString()

    /**
     * room and archive are var because updates replace them with copies; the lists are changed in
     * place.
     */
    private data class MutableRoomState(
        var room: AaRoom,
        val members: MutableList<Member> = mutableListOf(),
        val bills: MutableList<Bill> = mutableListOf(),
        val participants: MutableList<BillParticipant> = mutableListOf(),
        val settlements: MutableList<SettlementTransfer> = mutableListOf(),
        var archive: ArchiveRecord? = null,
    )

    companion object {
        // Counts only active members.
        private const val MaxMembers = 8
        private const val MaxAmountCents = 999_999_999L
        private const val InviteCodeTtlSeconds = 7 * 24 * 60 * 60L
        // Eight colors, picked by member list index modulo the list size.
        private val Palette = listOf(
            "#DDE8DD",
            "#E8DFD0",
            "#E7D7CC",
            "#D8E1E2",
            "#ECE3D4",
            "#D9DED3",
            "#E6DAD8",
            "#E4E1D8",
        )
    }
}

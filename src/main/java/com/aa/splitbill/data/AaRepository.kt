/*
 * Declares the backend contract that every screen action goes through. Each mutating call returns
 * a complete RoomSnapshot, so the caller can replace its whole view of the room from one result.
 * leaveRoom returns Unit, since afterwards there may be no room left to show: the in-memory tests
 * show the last member leaving deletes it. Room and member rules are enforced behind this
 * interface, not by its callers.
 */
package com.aa.splitbill.data

import com.aa.splitbill.domain.model.AaRoom
import com.aa.splitbill.domain.model.ArchiveRecord
import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import com.aa.splitbill.domain.model.SettlementTransfer
import kotlinx.coroutines.flow.Flow

/**
 * The app's data backend: InMemoryAaRepository (local demo) or SupabaseAaRepository. Failures are
 * thrown with an AA_... error code as the message.
 */
interface AaRepository {
    suspend fun createRoom(roomName: String, ownerNickname: String): RoomSnapshot
    suspend fun previewRoomByInvite(inviteCode: String): RoomInvitePreview
    suspend fun joinRoom(inviteCode: String, nickname: String): RoomSnapshot
    suspend fun getMyMember(roomId: String): RoomSnapshot
    suspend fun fetchRoomHome(roomId: String): RoomSnapshot
    /** Emits once for each change to the room made anywhere. */
    fun observeRoomChanges(roomId: String): Flow<Unit>
    suspend fun refreshInviteCode(roomId: String): RoomSnapshot
    suspend fun simulateMembersJoined(roomId: String): RoomSnapshot
    /**
     * Amounts are integer cents. In the in-memory tests the amount must be positive and under a
     * cap, the participant list must not be empty, and every id must name a member; each failure
     * has its own AA_ code.
     */
    suspend fun createBill(
        roomId: String,
        title: String?,
        amountCents: Long,
        payerMemberId: String,
        participantMemberIds: List<String>,
    ): RoomSnapshot
    suspend fun deleteBill(billId: String): RoomSnapshot
    suspend fun removeMember(roomId: String, memberId: String): RoomSnapshot
    /**
     * The room owner cannot leave, per the in-memory tests.
     */
    suspend fun leaveRoom(roomId: String)
    suspend fun startSettlement(roomId: String): RoomSnapshot
    suspend fun reopenRoom(roomId: String): RoomSnapshot
    suspend fun archiveRoom(roomId: String): RoomSnapshot
}

/**
 * Everything one screen needs about a room, as seen by currentMember. archive is nullable; the
 * tests see it filled after archiveRoom.
 */
data class RoomSnapshot(
    val room: AaRoom,
    val currentMember: Member,
    val members: List<Member>,
    val bills: List<Bill>,
    val participants: List<BillParticipant>,
    val settlements: List<SettlementTransfer>,
    val archive: ArchiveRecord?,
)

/**
 * What a joiner sees before confirming, taken without joining the room.
 */
data class RoomInvitePreview(
    val roomName: String,
    val memberCount: Int,
    val inviteCode: String,
    val inviteCodeExpiresAt: String?,
)

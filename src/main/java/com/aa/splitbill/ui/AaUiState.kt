/*
 * Describes one immutable snapshot of what the split-bill UI shows: the current screen, room data,
 * bills, settlement results, invite and archive details, busy and dialog flags, and a message.
 */
package com.aa.splitbill.ui

import com.aa.splitbill.data.RoomInvitePreview
import com.aa.splitbill.domain.model.AaRoom
import com.aa.splitbill.domain.model.ArchiveRecord
import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.BillParticipant
import com.aa.splitbill.domain.model.Member
import com.aa.splitbill.domain.model.SettlementTransfer
import com.aa.splitbill.domain.settlement.SettlementPreview

/**
 * All fields have defaults, so AaUiState() starts on CreateRoom with no room, empty lists,
 * SettlementPreview.Empty and isBusy false.
 */
data class AaUiState(
    val screen: AppScreen = AppScreen.CreateRoom,
    val room: AaRoom? = null,
    val myMember: Member? = null,
    val members: List<Member> = emptyList(),
    val bills: List<Bill> = emptyList(),
    val participants: List<BillParticipant> = emptyList(),
    val settlementPreview: SettlementPreview = SettlementPreview.Empty,
    val finalSettlements: List<SettlementTransfer> = emptyList(),
    val archive: ArchiveRecord? = null,
    val invitePreview: RoomInvitePreview? = null,
    val pendingInviteCode: String? = null,
    val pendingNickname: String? = null,
    val isBusy: Boolean = false,
    val showArchiveConfirm: Boolean = false,
    val recentRoomId: String? = null,
    val lastParticipantMemberIds: List<String> = emptyList(),
    val message: String? = null
)

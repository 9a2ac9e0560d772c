/*
 * Renders each screen of the room flow as a stateless composable. Each one reads the shared
 * AaUiState and reports user intent through callbacks. Only local form input and dialog flags live
 * in rememberSaveable, so typing survives rotation. Action buttons are disabled while
 * state.isBusy, so a second request cannot start from the UI before the first ends. Owner-only
 * controls appear by checking myMember.isOwner, which counts null as not owner. The private
 * helpers at the end give every screen the same scrolling column, title row, text field and amount
 * line, and billGroups derives the per-payer summaries for the bill list.
 */
package com.aa.splitbill.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aa.splitbill.domain.model.Bill
import com.aa.splitbill.domain.model.RoomStatus
import com.aa.splitbill.domain.model.SettlementTransfer
import com.aa.splitbill.ui.AaUiState
import com.aa.splitbill.ui.component.deleteButtonLabel
import com.aa.splitbill.ui.component.displayBillTitle
import com.aa.splitbill.ui.component.displayMemberName
import com.aa.splitbill.ui.component.formatCents
import com.aa.splitbill.ui.component.formatIsoDateTime
import com.aa.splitbill.ui.component.memberName
import com.aa.splitbill.ui.theme.AaCoral
import com.aa.splitbill.ui.theme.AaMuted
import com.aa.splitbill.ui.theme.AaTeal
import com.aa.splitbill.ui.theme.AaTealSoft

/**
 * Field text reaches onCreate exactly as typed; this screen does no trimming or validation.
 */
@Composable
fun CreateRoomScreen(
    state: AaUiState,
    onCreate: (String, String) -> Unit,
    onJoin: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier
) {
    var roomName by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    ScreenColumn(modifier) {
        ScreenTitle("AA 记账")
        TextInput(roomName, { roomName = it }, ScreenLabels.roomNameLabel)
        TextInput(nickname, { nickname = it }, ScreenLabels.ownerNicknameLabel)
        Button(
            onClick = { onCreate(roomName, nickname) },
            enabled = !state.isBusy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("创建房间") }
        OutlinedButton(onClick = onJoin, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("通过邀请码加入")
        }
        // Offered only while a room id is remembered.
        if (state.recentRoomId != null) {
            TextButton(onClick = onContinue, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                Text("继续上次的房间")
            }
        }
    }
}

/**
 * Joining takes two steps. onPreview sends the typed code and nickname. Once state.invitePreview
 * is set, a dialog shows the room name and member count; onConfirm joins and onCancelPreview
 * dismisses. onConfirm takes no arguments, so it cannot receive the nickname from this screen.
 */
@Composable
fun JoinRoomScreen(
    state: AaUiState,
    onBack: () -> Unit,
    onPreview: (String, String) -> Unit,
    onConfirm: () -> Unit,
    onCancelPreview: () -> Unit,
    modifier: Modifier = Modifier
) {
    var code by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    ScreenColumn(modifier) {
        ScreenTitle("加入房间", onBack)
        // KeyboardType.Number only asks for a numeric keyboard; typed text is not filtered.
        TextInput(code, { code = it }, ScreenLabels.inviteCodeLabel, KeyboardType.Number)
        TextInput(nickname, { nickname = it }, ScreenLabels.joinNicknameLabel)
        Button(
            onClick = { onPreview(code, nickname) },
            enabled = !state.isBusy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("查看房间") }
    }
    // Early return: with no preview the dialog is skipped, so whether the dialog shows depends on
    // state alone.
    val preview = state.invitePreview ?: return
    AlertDialog(
        onDismissRequest = onCancelPreview,
        title = ScreenLabels.confirmJoinTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(preview.roomName, fontWeight = FontWeight.SemiBold)
                Text("当前 ${preview.memberCount} 名成员", color = AaMuted)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !state.isBusy, content = ScreenLabels.confirmJoinButton)
        },
        dismissButton = { TextButton(onClick = onCancelPreview, content = ScreenLabels.rejectJoinButton) }
    )
}

/**
 * Shows the room's invite code and its expiry, plus the member list. The owner also gets controls
 * to refresh the code and to remove other members.
 */
@Composable
fun InviteMembersScreen(
    state: AaUiState,
    onDone: () -> Unit,
    onNewInvite: () -> Unit,
    onDeleteMember: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val room = state.room
    // A null myMember counts as not owner, so owner controls stay hidden until the member is
    // known.
    val isOwner = state.myMember?.isOwner == true
    ScreenColumn(modifier) {
        ScreenTitle("邀请成员")
        // The room may still be null; empty text is shown instead.
        Text(room?.name.orEmpty(), color = AaMuted)
        Text(room?.inviteCode.orEmpty(), fontSize = 36.sp, fontWeight = FontWeight.Bold, color = AaTeal)
        Text("有效期至 ${formatIsoDateTime(room?.inviteCodeExpiresAt)}", color = AaMuted)
        if (isOwner) {
            OutlinedButton(onClick = onNewInvite, enabled = !state.isBusy) { Text("刷新邀请码") }
        }
        SectionTitle("成员（${state.members.size}）")
        state.members.forEach { member ->
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(
                    displayMemberName(member, state.members, state.myMember?.id),
                    modifier = Modifier.weight(1f)
                )
                // The owner removes others; nobody removes the owner.
                if (isOwner && !member.isOwner) {
                    TextButton(
                        onClick = { onDeleteMember(member.id) },
                        enabled = !state.isBusy,
                        content = ScreenLabels.removeMemberButton
                    )
                }
            }
        }
        Button(onClick = onDone, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("完成") }
    }
}

/**
 * Confirming the leave dialog calls onDeleteRoom; the screen itself changes nothing in the room.
 */
@Composable
fun RoomHomeScreen(
    state: AaUiState,
    onAddBill: () -> Unit,
    onBillList: () -> Unit,
    onDeleteRoom: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog flag is saved, so a rotation keeps the confirmation open.
    var confirmLeave by rememberSaveable { mutableStateOf(false) }
    // My balance is found in the settlement preview by my member id. With no matching entry, or
    // with no member yet, the line below shows 0.
    val myBalance = state.settlementPreview.balances.firstOrNull { it.memberId == state.myMember?.id }
    ScreenColumn(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                state.room?.name.orEmpty(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            TextButton(
                onClick = { confirmLeave = true },
                enabled = !state.isBusy,
                content = ScreenLabels.leaveButton
            )
        }
        AmountLine("总支出", formatCents(state.settlementPreview.totalCents))
        AmountLine("我的余额", formatCents(myBalance?.netCents ?: 0L, signed = true))
        SectionTitle("成员（${state.members.size}）")
        state.members.forEach { Text(displayMemberName(it, state.members, state.myMember?.id)) }
        Button(onClick = onAddBill, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("记一笔") }
        OutlinedButton(onClick = onBillList, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("账单列表")
        }
    }
    // Confirming closes the dialog before reporting the leave, so the dialog does not stay open if
    // this screen remains shown.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = ScreenLabels.confirmLeaveTitle,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        onDeleteRoom()
                    },
                    content = ScreenLabels.confirmLeaveButton
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }, content = ScreenLabels.cancelLeaveButton)
            }
        )
    }
}

/**
 * Collects a bill and reports title, amount text, payer id and participant ids through
 * onCreateBill, in that order. The amount is the raw typed string and is not parsed here. An empty
 * title or an empty Custom selection is not blocked by this screen.
 */
@Composable
fun AddBillScreen(
    state: AaUiState,
    onBack: () -> Unit,
    onCreateBill: (String, String, String?, List<String>) -> Unit,
    modifier: Modifier = Modifier
) {
    val myId = state.myMember?.id
    val memberIds = state.members.map { it.id }
    // Starts from the last bill's participants when they are remembered, else everyone.
    val lastIds = state.lastParticipantMemberIds.filter { it in memberIds }
    var amount by rememberSaveable { mutableStateOf("") }
    var title by rememberSaveable { mutableStateOf("") }
    // The payer defaults to me. It stays null when my member is unknown, and onCreateBill then
    // receives null.
    var payerId by rememberSaveable { mutableStateOf(myId) }
    // The starting option is All when no ids are remembered or they cover every current member;
    // otherwise it is Custom. For example, with 4 members and 2 remembered ids, Custom starts with
    // those 2 checked. This runs only on first composition, so later member changes do not reset
    // the option.
    var option by rememberSaveable {
        mutableStateOf(if (lastIds.isEmpty() || lastIds.size == memberIds.size) SplitGroupOption.All else SplitGroupOption.Custom)
    }
    // Custom picks start from the remembered ids, or from everyone when none are remembered. They
    // persist while the user switches options, so going to All and back to Custom keeps the
    // earlier picks.
    var customIds by rememberSaveable { mutableStateOf(lastIds.ifEmpty { memberIds }) }
    // Recomputed on every recomposition, so All always means the current member list, not a saved
    // copy.
    val participantIds = when (option) {
        SplitGroupOption.All -> memberIds
        // Just me; the list is empty when my member is unknown.
        SplitGroupOption.Mine -> listOfNotNull(myId)
        SplitGroupOption.Custom -> customIds
    }
    ScreenColumn(modifier) {
        ScreenTitle("记一笔", onBack)
        TextInput(
            amount, { amount = it }, ScreenLabels.amountLabel, KeyboardType.Decimal,
            prefix = ScreenLabels.amountPrefix
        )
        TextInput(title, { title = it }, ScreenLabels.billTitleLabel)
        SectionTitle("付款人")
        state.members.forEach { member ->
            ChoiceRow(displayMemberName(member, state.members, myId), onClick = { payerId = member.id }) {
                RadioButton(selected = payerId == member.id, onClick = { payerId = member.id })
            }
        }
        SectionTitle("参与人（${participantIds.size}）")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SplitGroupOption.entries.forEach { entry ->
                FilterChip(
                    selected = option == entry,
                    onClick = { option = entry },
                    label = {
                        Text(
                            when (entry) {
                                SplitGroupOption.All -> "所有人"
                                SplitGroupOption.Mine -> "只有我"
                                SplitGroupOption.Custom -> "自定义"
                            }
                        )
                    }
                )
            }
        }
        if (option == SplitGroupOption.Custom) {
            state.members.forEach { member ->
                val toggle = { customIds = if (member.id in customIds) customIds - member.id else customIds + member.id }
                ChoiceRow(displayMemberName(member, state.members, myId), onClick = toggle) {
                    // The checkbox and the row call the same toggle, so they cannot disagree.
                    Checkbox(checked = member.id in customIds, onCheckedChange = { toggle() })
                }
            }
        }
        Button(
            onClick = { onCreateBill(title, amount, payerId, participantIds) },
            enabled = !state.isBusy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("保存") }
    }
}

@Composable
fun BillListScreen(
    state: AaUiState,
    onBack: () -> Unit,
    onAddBill: () -> Unit,
    onSettlement: () -> Unit,
    onDeleteBill: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The default view is Grouped, and the choice is saved across configuration changes.
    var mode by rememberSaveable { mutableStateOf(BillListMode.Grouped) }
    val myId = state.myMember?.id
    val bills = state.bills
    // Bills can be deleted only while the room is still being edited.
    val canDelete = state.room?.status == RoomStatus.Active && !state.isBusy
    ScreenColumn(modifier) {
        ScreenTitle("账单列表", onBack)
        AmountLine("总支出", formatCents(state.settlementPreview.totalCents))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BillListMode.entries.forEach { entry ->
                FilterChip(
                    selected = mode == entry,
                    onClick = { mode = entry },
                    label = {
                        Text(
                            when (entry) {
                                BillListMode.Grouped -> "按付款人"
                                BillListMode.All -> "全部"
                                BillListMode.Pending -> "待我付"
                            }
                        )
                    }
                )
            }
        }
        when (mode) {
            BillListMode.Grouped -> billGroups(state, bills).forEach { group ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(AaTealSoft, RoundedCornerShape(12.dp))
                        .padding(12.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(group.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(group.impact, color = AaTeal)
                    }
                    Text(group.summary, color = AaMuted, fontSize = 13.sp)
                    group.bills.forEach { bill ->
                        BillRow(bill, state, canDelete, ScreenLabels.smallDeleteButton) { onDeleteBill(bill.id) }
                    }
                }
            }

            // The same rows as Grouped, but ungrouped, using deleteButtonLabel instead of the
            // small label.
            BillListMode.All -> bills.forEach { bill ->
                BillRow(bill, state, canDelete, deleteButtonLabel) { onDeleteBill(bill.id) }
            }

            // Bills I take part in but someone else paid: what I still owe others.
            BillListMode.Pending -> bills
                .filter { bill ->
                    bill.payerMemberId != myId &&
                        state.participants.any { it.billId == bill.id && it.memberId == myId }
                }
                .forEach { bill -> BillRow(bill, state, canDelete, deleteButtonLabel) { onDeleteBill(bill.id) } }
        }
        // This checks all bills, not the current view. So Pending can show nothing, with no
        // message, while other bills exist.
        if (bills.isEmpty()) {
            Text("还没有账单", color = AaMuted)
        }
        OutlinedButton(onClick = onAddBill, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("记一笔")
        }
        Button(onClick = onSettlement, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) { Text("去结算") }
    }
}

/**
 * Shows the settlement preview from state: the total, each member's signed balance, and the
 * transfers that settle them. Archiving is owner-only and needs two steps. onArchiveRequest asks
 * for the dialog, which shows only while state.showArchiveConfirm is true, so the caller controls
 * its visibility. onArchive then performs the archive.
 */
@Composable
fun SettlementScreen(
    state: AaUiState,
    onModify: () -> Unit,
    onArchiveRequest: () -> Unit,
    onCancelArchive: () -> Unit,
    onArchive: () -> Unit,
    modifier: Modifier = Modifier
) {
    val preview = state.settlementPreview
    val myId = state.myMember?.id
    ScreenColumn(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ScreenTitle("结算", modifier = Modifier.weight(1f))
            // The locked pill is always shown; this screen does not check the room status itself.
            StatusPill("账单已锁定", AaTealSoft, AaTeal)
        }
        Text(state.room?.name.orEmpty(), color = AaMuted)
        AmountLine("总支出", formatCents(preview.totalCents))
        SectionTitle("每人余额")
        preview.balances.forEach { balance ->
            AmountLine(
                memberName(balance.memberId, state.members, myId),
                formatCents(balance.netCents, signed = true),
                if (balance.netCents < 0) AaCoral else AaTeal
            )
        }
        SectionTitle("转账")
        TransferLines(preview.transfers, state)
        // Any member can go back to modify; only archiving is limited to the owner.
        OutlinedButton(onClick = onModify, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("返回修改")
        }
        if (state.myMember?.isOwner == true) {
            Button(onClick = onArchiveRequest, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
                Text("归档")
            }
        }
    }
    if (state.showArchiveConfirm) {
        AlertDialog(
            onDismissRequest = onCancelArchive,
            title = ScreenLabels.confirmArchiveTitle,
            text = ScreenLabels.archiveWarning,
            confirmButton = {
                TextButton(onClick = onArchive, enabled = !state.isBusy, content = ScreenLabels.confirmArchiveButton)
            },
            dismissButton = { TextButton(onClick = onCancelArchive, content = ScreenLabels.cancelArchiveButton) }
        )
    }
}

/**
 * Read-only view of an archived room. It shows the final transfers from state.finalSettlements and
 * the members, and its only action is starting a new room.
 */
@Composable
fun ArchivedScreen(
    state: AaUiState,
    onCreateRoom: () -> Unit,
    modifier: Modifier = Modifier
) {
    ScreenColumn(modifier) {
        ScreenLabels.readOnlyPill()
        ScreenTitle(state.room?.name.orEmpty())
        Text(
            "归档于 ${formatIsoDateTime(state.room?.archivedAt ?: state.archive?.createdAt)}",
            color = AaMuted
        )
        SectionTitle("最终转账")
        TransferLines(state.finalSettlements, state)
        SectionTitle("成员（${state.members.size}）")
        state.members.forEach { Text(displayMemberName(it, state.members, state.myMember?.id)) }
        Button(onClick = onCreateRoom, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth()) {
            Text("创建新房间")
        }
    }
}

/**
 * A pill-shaped label. RoundedCornerShape(50) rounds each corner by half the height. Background
 * comes before padding in the modifier chain, so the colour covers the padded area.
 */
@Composable
fun StatusPill(text: String, background: Color, content: Color) {
    Text(
        text,
        color = content,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(background, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/**
 * The caller's modifier is applied first. verticalScroll comes before padding, so the 20dp padding
 * lies inside the scrolled content and scrolls with it.
 */
@Composable
private fun ScreenColumn(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

/**
 * A back control appears only when onBack is given. The modifier lets a caller weight the title
 * inside its own row, as the settlement screen does.
 */
@Composable
private fun ScreenTitle(title: String, onBack: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        if (onBack != null) {
            TextButton(onClick = onBack, content = ScreenLabels.backButton)
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A single-line, full-width field. keyboardType changes only the keyboard shown, not which
 * characters are accepted.
 */
@Composable
private fun TextInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    prefix: (@Composable () -> Unit)? = null
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = label,
        prefix = prefix,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/**
 * The label takes the leftover width through weight(1f), which pushes the amount to the right
 * edge.
 */
@Composable
private fun AmountLine(label: String, amount: String, color: Color = MaterialTheme.colorScheme.onSurface) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = AaMuted, modifier = Modifier.weight(1f))
        Text(amount, color = color, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * The whole row is clickable, so tapping the text works like tapping the control.
 */
@Composable
private fun ChoiceRow(text: String, onClick: () -> Unit, control: @Composable () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
    ) {
        control()
        Text(text)
    }
}

/**
 * One bill line showing title, payer, time and amount, followed by a divider. The delete button
 * appears only when canDelete is true, and its label is passed in so grouped rows can use a
 * smaller one.
 */
@Composable
private fun BillRow(
    bill: Bill,
    state: AaUiState,
    canDelete: Boolean,
    deleteLabel: @Composable RowScope.() -> Unit,
    onDelete: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(Modifier.weight(1f)) {
            Text(displayBillTitle(bill.title))
            Text(
                "${memberName(bill.payerMemberId, state.members, state.myMember?.id)} 付款 · ${formatIsoDateTime(bill.createdAt)}",
                color = AaMuted,
                fontSize = 12.sp
            )
        }
        Text(formatCents(bill.amountCents), fontWeight = FontWeight.SemiBold)
        if (canDelete) {
            TextButton(onClick = onDelete, content = deleteLabel)
        }
    }
    HorizontalDivider()
}

@Composable
private fun TransferLines(transfers: List<SettlementTransfer>, state: AaUiState) {
    val myId = state.myMember?.id
    // An empty list gets a placeholder note; the loop below then draws nothing.
    if (transfers.isEmpty()) {
        Text("无需转账", color = AaMuted)
    }
    transfers.forEach { transfer ->
        AmountLine(
            "${memberName(transfer.fromMemberId, state.members, myId)} → ${memberName(transfer.toMemberId, state.members, myId)}",
            formatCents(transfer.amountCents)
        )
    }
}

/**
 * One group per payer: its bills, their total, and what they change in my balance.
 */
private fun billGroups(state: AaUiState, bills: List<Bill>): List<BillGroupSummary> {
    val myId = state.myMember?.id
    // groupBy keeps the order in which payers first appear in bills, so groups follow the bill
    // list order.
    return bills.groupBy { it.payerMemberId }.map { (payerId, payerBills) ->
        val billIds = payerBills.map { it.id }.toSet()
        val myShare = state.participants
            .filter { it.billId in billIds && it.memberId == myId }
            .sumOf { it.shareCents }
        val paid = if (payerId == myId) payerBills.sumOf { it.amountCents } else 0L
        BillGroupSummary(
            key = payerId,
            title = "${memberName(payerId, state.members, myId)} 付款",
            summary = "${payerBills.size} 笔 · ${formatCents(payerBills.sumOf { it.amountCents })}",
            impact = "对我 ${formatCents(paid - myShare, signed = true)}",
            bills = payerBills
        )
    }
}

/*
 * Keeps the fixed texts of the room screens in one object. Plain labels and titles are @Composable
 * () -> Unit, and button contents are RowScope lambdas that match button content slots. Screens
 * pass them by reference, for example ScreenLabels.backButton as a TextButton's content.
 */
package com.aa.splitbill.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.aa.splitbill.ui.theme.AaCoral
import com.aa.splitbill.ui.theme.AaGreen
import com.aa.splitbill.ui.theme.AaGreenSoft
import com.aa.splitbill.ui.theme.AaTeal

/**
 * Holds composable lambdas that capture nothing, so each is built once and shared across
 * recompositions instead of being recreated on every call.
 */
object ScreenLabels {
    /**
     * Each value is typed as the slot it fills, so it is passed directly as a label, title or
     * button content.
     */
    internal val roomNameLabel: @Composable () -> Unit = { Text("房间名称") }
    /**
     * ownerNicknameLabel and joinNicknameLabel render the same text but are separate values, so
     * one form's label can change without affecting the other; the two cancel labels work the same
     * way.
     */
    internal val ownerNicknameLabel: @Composable () -> Unit = { Text("我的昵称") }
    internal val inviteCodeLabel: @Composable () -> Unit = { Text("邀请码") }
    internal val joinNicknameLabel: @Composable () -> Unit = { Text("我的昵称") }
    /**
     * The RowScope receiver lets this lambda fill a button-style row slot; the body ignores it.
     */
    internal val confirmJoinButton: @Composable RowScope.() -> Unit = {
        Text("确认加入", color = AaTeal)
    }
    internal val rejectJoinButton: @Composable RowScope.() -> Unit = { Text("不是这个") }
    internal val confirmJoinTitle: @Composable () -> Unit = { Text("确认加入？") }
    /**
     * Destructive actions (leave, remove, delete) use coral; confirming a join or an archive uses
     * teal.
     */
    internal val leaveButton: @Composable RowScope.() -> Unit = {
        Text("退出", color = AaCoral)
    }
    internal val confirmLeaveButton: @Composable RowScope.() -> Unit = {
        Text("确认退出", color = AaCoral)
    }
    internal val cancelLeaveButton: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val confirmLeaveTitle: @Composable () -> Unit = { Text("退出房间？") }
    internal val amountLabel: @Composable () -> Unit = { Text("金额") }
    /**
     * Shown inside the amount field before the typed text, but it is not part of the field value.
     */
    internal val amountPrefix: @Composable () -> Unit = { Text("¥") }
    internal val billTitleLabel: @Composable () -> Unit = { Text("账单名称") }
    internal val confirmArchiveButton: @Composable RowScope.() -> Unit = {
        Text("确认归档", color = AaTeal)
    }
    internal val cancelArchiveButton: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val confirmArchiveTitle: @Composable () -> Unit = { Text("确认归档？") }
    /**
     * The archive warning: archived bills, members and settlement results are locked, but they can
     * still be viewed.
     */
    internal val archiveWarning: @Composable () -> Unit = { Text("归档后账单、成员和结算结果会锁定；成员不再处于房间中，但仍可查看当前归档结果。") }
    /**
     * Uses StatusPill rather than Text to mark the read-only state.
     */
    internal val readOnlyPill: @Composable () -> Unit = { StatusPill("只读", AaGreenSoft, AaGreen) }
    /**
     * A single large glyph, so the text button reads as a back arrow.
     */
    internal val backButton: @Composable RowScope.() -> Unit = {
        Text("‹", color = AaTeal, fontSize = 28.sp)
    }
    internal val removeMemberButton: @Composable RowScope.() -> Unit = {
        Text("移除", color = AaCoral)
    }
    /**
     * Smaller text than the other delete labels; the grouped bill cards use it.
     */
    internal val smallDeleteButton: @Composable RowScope.() -> Unit = {
        Text("删除", color = AaCoral, fontSize = 12.sp)
    }
}

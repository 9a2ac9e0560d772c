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
object `ComposableSingletons$ScreensKt` {
    /**
     * Each value is typed as the slot it fills, so it is passed directly as a label, title or
     * button content.
     */
    internal val `lambda$-979285779`: @Composable () -> Unit = { Text("房间名称") }
    internal val `lambda$-644425706`: @Composable () -> Unit = { Text("我的昵称") }
    internal val `lambda$-1926998270`: @Composable () -> Unit = { Text("邀请码") }
    internal val `lambda$-331933959`: @Composable () -> Unit = { Text("我的昵称") }
    /**
     * The RowScope receiver lets this lambda fill a button-style row slot; the body ignores it.
     */
    internal val `lambda$984892964`: @Composable RowScope.() -> Unit = {
        Text("确认加入", color = AaTeal)
    }
    internal val `lambda$715727586`: @Composable RowScope.() -> Unit = { Text("不是这个") }
    internal val `lambda$1537052221`: @Composable () -> Unit = { Text("确认加入？") }
    internal val `lambda$547583173`: @Composable RowScope.() -> Unit = {
        Text("退出", color = AaCoral)
    }
    internal val `lambda$-1443403847`: @Composable RowScope.() -> Unit = {
        Text("确认退出", color = AaCoral)
    }
    internal val `lambda$-1708051337`: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val `lambda$799930322`: @Composable () -> Unit = { Text("退出房间？") }
    internal val `lambda$-1448469183`: @Composable () -> Unit = { Text("金额") }
    internal val `lambda$-499722670`: @Composable () -> Unit = { Text("¥") }
    internal val `lambda$-1732153110`: @Composable () -> Unit = { Text("账单名称") }
    internal val `lambda$-1715443714`: @Composable RowScope.() -> Unit = {
        Text("确认归档", color = AaTeal)
    }
    internal val `lambda$1793525692`: @Composable RowScope.() -> Unit = { Text("取消") }
    internal val `lambda$1022007959`: @Composable () -> Unit = { Text("确认归档？") }
    /**
     * The archive warning: archived bills, members and settlement results are locked, but they can
     * still be viewed.
     */
    internal val `lambda$629009014`: @Composable () -> Unit = { Text("归档后账单、成员和结算结果会锁定；成员不再处于房间中，但仍可查看当前归档结果。") }
    /**
     * Uses StatusPill rather than Text to mark the read-only state.
     */
    internal val `lambda$-60150511`: @Composable () -> Unit = { StatusPill("只读", AaGreenSoft, AaGreen) }
    internal val `lambda$1156101430`: @Composable RowScope.() -> Unit = {
        Text("‹", color = AaTeal, fontSize = 28.sp)
    }
    internal val `lambda$800790593`: @Composable RowScope.() -> Unit = {
        Text("移除", color = AaCoral)
    }
    internal val `lambda$1150189941`: @Composable RowScope.() -> Unit = {
        Text("删除", color = AaCoral, fontSize = 12.sp)
    }
}

package com.aa.splitbill.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp
import com.aa.splitbill.ui.theme.aaCoral
import com.aa.splitbill.ui.theme.aaGreen
import com.aa.splitbill.ui.theme.aaGreenSoft
import com.aa.splitbill.ui.theme.aaTeal

/**
 * Holds composable lambdas that capture nothing, so each is built once and shared across
 * recompositions instead of being recreated on every call.
 */
object `ComposableSingletons$ScreensKt` {
    /**
     * The first argument is the group key Compose uses to match this content between compositions,
     * so the keys here must stay distinct. Passing false marks the lambda as untracked, which
     * holds only while its body reads no changing state.
     */
    internal val `lambda$-979285779` = composableLambdaInstance(-979285779, false) @Composable { Text("房间名称") }
    internal val `lambda$-644425706` = composableLambdaInstance(-644425706, false) @Composable { Text("我的昵称") }
    internal val `lambda$-1926998270` = composableLambdaInstance(-1926998270, false) @Composable { Text("邀请码") }
    internal val `lambda$-331933959` = composableLambdaInstance(-331933959, false) @Composable { Text("我的昵称") }
    /**
     * The RowScope parameter lets this lambda fill a button-style row slot; the body ignores it.
     */
    internal val `lambda$984892964` =
        composableLambdaInstance(984892964, false) @Composable { _: RowScope ->
            Text("确认加入", color = aaTeal)
        }
    internal val `lambda$715727586` = composableLambdaInstance(715727586, false) @Composable { _: RowScope -> Text("不是这个") }
    internal val `lambda$1537052221` = composableLambdaInstance(1537052221, false) @Composable { Text("确认加入？") }
    internal val `lambda$547583173` =
        composableLambdaInstance(547583173, false) @Composable { _: RowScope ->
            Text("退出", color = aaCoral)
        }
    internal val `lambda$-1443403847` =
        composableLambdaInstance(-1443403847, false) @Composable { _: RowScope ->
            Text("确认退出", color = aaCoral)
        }
    internal val `lambda$-1708051337` = composableLambdaInstance(-1708051337, false) @Composable { _: RowScope -> Text("取消") }
    internal val `lambda$799930322` = composableLambdaInstance(799930322, false) @Composable { Text("退出房间？") }
    internal val `lambda$-1448469183` = composableLambdaInstance(-1448469183, false) @Composable { Text("金额") }
    internal val `lambda$-499722670` = composableLambdaInstance(-499722670, false) @Composable { Text("¥") }
    internal val `lambda$-1732153110` = composableLambdaInstance(-1732153110, false) @Composable { Text("账单名称") }
    internal val `lambda$-1715443714` =
        composableLambdaInstance(-1715443714, false) @Composable { _: RowScope ->
            Text("确认归档", color = aaTeal)
        }
    internal val `lambda$1793525692` = composableLambdaInstance(1793525692, false) @Composable { _: RowScope -> Text("取消") }
    internal val `lambda$1022007959` = composableLambdaInstance(1022007959, false) @Composable { Text("确认归档？") }
    /**
     * The archive warning: archived bills, members and settlement results are locked, but they can
     * still be viewed.
     */
    internal val `lambda$629009014` = composableLambdaInstance(629009014, false) @Composable { Text("归档后账单、成员和结算结果会锁定；成员不再处于房间中，但仍可查看当前归档结果。") }
    /**
     * Uses StatusPill rather than Text to mark the read-only state.
     */
    internal val `lambda$-60150511` = composableLambdaInstance(-60150511, false) @Composable { StatusPill("只读", aaGreenSoft, aaGreen) }
    internal val `lambda$1156101430` =
        composableLambdaInstance(1156101430, false) @Composable { _: RowScope ->
            Text("‹", color = aaTeal, fontSize = 28.sp)
        }
    internal val `lambda$800790593` =
        composableLambdaInstance(800790593, false) @Composable { _: RowScope ->
            Text("移除", color = aaCoral)
        }
    internal val `lambda$1150189941` =
        composableLambdaInstance(1150189941, false) @Composable { _: RowScope ->
            Text("删除", color = aaCoral, fontSize = 12.sp)
        }
}

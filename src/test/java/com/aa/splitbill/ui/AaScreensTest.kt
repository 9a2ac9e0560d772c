/*
 * Drives MainActivity through Compose semantics, finding every node by its visible text and
 * running on a screen of 411 × 1400 dp. click taps the index-th node with the text, input types
 * into the field with the given label, shows requires at least one match, gone requires none and
 * count requires an exact number. The invite code is found by its content, any text of exactly six
 * digits, rather than by a label. createRoom, enterRoom and twoBills build on each other, so most
 * tests start from a room that already has the demo members and bills.
 */
package com.aa.splitbill.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.aa.splitbill.MainActivity
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each user flow on the in-memory backend, driven by text the way a user taps and types. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class AaScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * index chooses among several nodes that carry the same text, where a name or button appears
     * more than once.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()
    private fun input(label: String, value: String) = rule.onNodeWithText(label).performTextInput(value)
    /**
     * onFirst lets a text appear several times; with substring set, a partial match is enough.
     */
    private fun shows(vararg texts: String, substring: Boolean = false) =
        texts.forEach { rule.onAllNodesWithText(it, substring).onFirst().assertExists() }
    private fun gone(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
    private fun count(text: String, n: Int) = rule.onAllNodesWithText(text).assertCountEquals(n)

    /**
     * Looks at every text entry of a node and matches those that are exactly six digits.
     */
    private val codeNode = SemanticsMatcher("six-digit code") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.matches(Regex("\\d{6}")) }
    }
    /**
     * fetchSemanticsNode requires exactly one matching node, so a second six-digit text on screen
     * makes this fail.
     */
    private fun code() = rule.onNode(codeNode).fetchSemanticsNode().config[SemanticsProperties.Text].first().text

    private fun createRoom(name: String = "周末露营", nick: String = "小明") {
        input("房间名称", name)
        input("我的昵称", nick)
        click("创建房间")
    }

    /** Creates a room and enters it; the demo backend adds 张三, 李四 and 王五. */
    private fun enterRoom() {
        createRoom()
        click("完成")
    }

    /**
     * The payer is tapped only when one is given; otherwise the form's default payer is kept.
     */
    private fun addBill(amount: String, title: String, payer: String? = null) {
        click("记一笔")
        input("金额", amount)
        input("账单名称", title)
        payer?.let { click(it) }
        click("保存")
    }

    /** Me: +¥65.00, 张三: +¥5.00, 李四 and 王五: -¥35.00 each. */
    private fun twoBills() {
        enterRoom()
        addBill("100", "晚饭")
        addBill("40", "咖啡", payer = "张三")
    }

    @Test
    fun createRoomShowsInviteCode() {
        // Submitting empty fields must show the empty-name error before any room exists.
        click("创建房间")
        shows("房间名称不能为空")
        createRoom()
        shows("邀请成员", "周末露营", "小明（我）")
        rule.onNode(codeNode).assertExists()
    }

    @Test
    fun continueRecentRoom() {
        createRoom()
        // A new ViewModel, as after the process restarts: only RecentRoomStore remembers the room.
        rule.runOnUiThread { rule.activity.viewModelStore.clear() }
        rule.activityRule.scenario.recreate()
        click("继续上次的房间")
        // The remembered room is no longer found by the new ViewModel's backend, and the continue
        // button then disappears.
        shows("房间不存在")
        gone("继续上次的房间")
    }

    @Test
    fun joinRoomByInviteCode() {
        click("通过邀请码加入")
        // The ‹ arrow leaves the join screen; opening it again checks the empty-code error.
        click("‹")
        click("通过邀请码加入")
        click("查看房间")
        shows("邀请码不能为空")
        input("邀请码", "123456")
        input("我的昵称", "小红")
        click("查看房间")
        shows("确认加入？", "五一杭州旅行", "当前 0 名成员")
        // Turning the preview down closes the confirmation but keeps the fields, so the room can
        // be looked up again right away.
        click("不是这个")
        gone("确认加入？")
        click("查看房间")
        click("确认加入")
        shows("五一杭州旅行", "成员（2）", "房主", "小红（我）")
        click("退出")
        click("确认退出")
        shows("已退出房间", "创建房间")
    }

    @Test
    fun inviteMembers() {
        createRoom()
        // The code is saved before the refresh so the two can be compared.
        val first = code()
        shows("有效期至", substring = true)
        click("刷新邀请码")
        shows("邀请码已刷新")
        assertNotEquals(first, code())
        click("完成")
        shows("成员（4）", "张三", "李四", "王五")
        // No screen leads back to the invite screen; the ViewModel call is what 刷新邀请码 does.
        val viewModel = ViewModelProvider(rule.activity)[AaViewModel::class.java]
        rule.runOnUiThread { viewModel.refreshInviteCode() }
        // Index 1 taps the second remove button on the member list.
        click("移除", 1)
        shows("成员已移除", "成员（3）")
        gone("李四")
    }

    @Test
    fun roomHome() {
        enterRoom()
        shows("周末露营", "成员（4）", "小明（我）", "张三", "李四", "王五")
        // Before any bill exists, exactly two amounts of ¥0.00 are shown.
        count("¥0.00", 2)
        addBill("100", "晚饭")
        click("‹")
        // The owner paid 100, split among four members, so the owner's own share is 25 and the
        // owner is +75.
        shows("¥100.00", "+¥75.00")
        click("退出")
        click("取消")
        gone("退出房间？")
        click("退出")
        click("确认退出")
        shows("房主需要等其他成员退出后才能退出")
    }

    @Test
    fun addBill() {
        enterRoom()
        click("记一笔")
        // Three decimal places are refused.
        input("金额", "12.345")
        click("保存")
        shows("请输入正确金额")
        // Replacing the text, rather than appending to it, turns the field into 88.5.
        rule.onNodeWithText("金额").performTextReplacement("88.5")
        input("账单名称", "晚饭")
        click("张三")
        click("自定义")
        // The second node with this name is tapped, which drops that member and leaves three
        // participants.
        click("王五", 1)
        shows("参与人（3）")
        click("保存")
        shows("账单已保存", "晚饭", "¥88.50", "张三 付款", substring = true)
        click("记一笔")
        // The next bill starts with the previous participant choice of three.
        shows("参与人（3）")
        click("所有人")
        shows("参与人（4）")
        input("金额", "12")
        click("保存")
        // An empty title is shown as the unnamed-bill label.
        shows("未命名账单", "¥12.00")
    }

    @Test
    fun billList() {
        twoBills()
        // My share of the two bills is +75 on dinner and -10 on coffee (a quarter of 40).
        shows("小明（我） 付款", "张三 付款", "对我 +¥75.00", "对我 -¥10.00")
        click("待我付")
        shows("咖啡")
        gone("晚饭")
        click("全部")
        shows("咖啡", "晚饭")
        // The first delete button removes the coffee bill, so only one delete button remains.
        click("删除")
        shows("账单已删除")
        gone("咖啡")
        count("删除", 1)
        click("去结算")
        shows("结算")
    }

    @Test
    fun settlement() {
        twoBills()
        click("去结算")
        // Total 140; net +65 and +5 for the two payers, and -35 for each of the other two, settled
        // by the two transfers shown.
        shows("账单已锁定", "¥140.00", "+¥65.00", "+¥5.00", "李四 → 小明（我）", "王五 → 张三")
        count("-¥35.00", 2)
        click("返回修改")
        shows("已返回修改", "去结算")
        click("去结算")
        click("归档")
        shows("确认归档？", "归档后账单", substring = true)
        click("取消")
        gone("确认归档？")
        click("归档")
        click("确认归档")
        shows("只读", "房间已归档")
    }

    @Test
    fun archivedRoom() {
        twoBills()
        click("去结算")
        click("归档")
        click("确认归档")
        shows("只读", "周末露营", "最终转账", "李四 → 小明（我）", "王五 → 张三", "成员（4）")
        shows("归档于", substring = true)
        // Archiving cleared the recent room, so no continue button is offered afterwards.
        click("创建新房间")
        shows("创建房间")
        gone("继续上次的房间")
    }
}

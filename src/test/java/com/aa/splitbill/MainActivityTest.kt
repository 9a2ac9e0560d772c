/*
 * Launches MainActivity on the JVM under Robolectric and checks that the start screen shows the
 * two field labels of the create-room form.
 */
package com.aa.splitbill

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsCreateRoomScreen() {
        // onNodeWithText fails when more than one node matches, so this also proves only one
        // nickname field is on screen.
        compose.onNodeWithText("房间名称").assertIsDisplayed()
        compose.onNodeWithText("我的昵称").assertIsDisplayed()
    }
}

/*
 * Launches MainActivity with no pairing, after AppHarness.fresh has run, and checks the first
 * screen. The other three tabs must exist, the 设置 tab must be selected and the 开始配对 button must
 * show.
 */
package com.cytetia.uaa

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.cytetia.uaa.AppHarness.tab
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = AppHarness.fresh()

    @Test
    fun unpairedStartLandsOnSettingsWithFourTabs() {
        // use closes the scenario when the block ends, even if an assertion inside it throws.
        ActivityScenario.launch(MainActivity::class.java).use {
            for (t in listOf("对话", "任务", "审批")) compose.tab(t).assertExists()
            compose.tab("设置").assertIsSelected()
            compose.onNodeWithText("开始配对").assertExists()
        }
    }
}

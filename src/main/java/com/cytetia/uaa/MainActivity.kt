/*
 * The app's single Compose activity: on creation it initializes Prefs, asks for notification
 * permission on Android 13+ when it has not been granted, and sets the Compose content. Each
 * resume and pause is reported to AppForeground, and a resume also clears task notifications
 * through MobileService.
 */
package com.cytetia.uaa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.cytetia.uaa.ui.ApprovalScreen
import com.cytetia.uaa.ui.ChatScreen
import com.cytetia.uaa.ui.PairingScreen
import com.cytetia.uaa.ui.TasksScreen

class MainActivity : ComponentActivity() {
    // Android 13+ 通知权限请求,结果不做处理
    private val requestNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Prefs.get(this)   // 提前初始化 Prefs
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent { LoomiMachineApp() }
    }

    // 回到前台:通知前台状态并清除任务通知
    override fun onResume() {
        super.onResume()
        AppForeground.onResume()
        MobileService.clearTaskNotes(this)
    }

    // 离开前台:通知前台状态
    override fun onPause() { AppForeground.onPause(); super.onPause() }
}

/** The app's root composable: the Material theme around [AppRoot]. */
@Composable
fun LoomiMachineApp() {
    MaterialTheme { AppRoot() }
}

/** One bottom-bar tab: its label and icon. */
data class Tab(val label: String, val icon: ImageVector)

/** Maximum width of the content column; wider screens center it. */
private val MaxContentWidth = 640.dp

// Tab indices, in the display order of `tabs`.
private const val TAB_CHAT = 0
private const val TAB_TASKS = 1
private const val TAB_APPROVAL = 2
private const val TAB_SETTINGS = 3

/**
 * The first matching case wins, so an intent carrying both "open_approval" and "open_task" lands
 * on approvals; with no extras, an unpaired device lands on settings, where pairing happens. A
 * null activity skips both extra checks and decides from pairing alone.
 */
private fun landingTab(activity: MainActivity?, prefs: Prefs): Int = when {
    activity?.intent?.getStringExtra("open_approval") != null -> TAB_APPROVAL
    activity?.intent?.getStringExtra("open_task") != null -> TAB_TASKS
    prefs.isPaired -> TAB_CHAT
    else -> TAB_SETTINGS
}

/*
 * Builds the app's root screen: a scaffold with a four-tab bottom bar and a centered content
 * column that shows one tab's screen at a time. The starting tab comes from launch intent extras
 * or, failing those, from whether the device is paired. A one-time effect then clears those
 * extras, attaches the chat store and file transfer, restores the last sequence number and starts
 * the service if paired. The approvals flow is collected so the approval tab can show a count of
 * unresolved items.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // Null when the context is not a MainActivity, in which case no intent extras are consulted
    // anywhere below.
    val activity = context as? MainActivity
    val prefs = remember { Prefs.get(context) }
    // Computed inside remember, so the landing tab is chosen on first composition only; the
    // LaunchedEffect that removes the extras runs after that composition, so this still sees them.
    var tab by remember { mutableIntStateOf(landingTab(activity, prefs)) }
    // Read once, before the intent extras are cleared below.
    val initialTaskKey = remember { activity?.intent?.getStringExtra("open_task") }
    val snackbar = remember { SnackbarHostState() }
    val approvals by Hub.approvals.collectAsState()
    // Only approvals whose resolved field is null count toward the badge; this recomputes on every
    // new approvals list.
    val pending = approvals.count { it.resolved == null }
    // Hide the bottom bar while the keyboard is open.
    val imeShown = WindowInsets.isImeVisible

    // Keyed on Unit, so this runs once when AppRoot enters composition and not on recomposition or
    // tab changes.
    LaunchedEffect(Unit) {
        // Consume the one-shot extras so they aren't handled again.
        activity?.intent?.removeExtra("open_task")
        activity?.intent?.removeExtra("open_approval")
        // Attach the chat store, restore the last sequence number and
        // attach file transfer.
        Hub.attachStore(ChatStore(context))
        // The stored sequence number is handed to Hub after the store is attached, matching the
        // order given above.
        Hub.restoreLastSeq(prefs.lastSeq)
        FileTransfer.attach(context)
        // Only start the service once paired.
        if (prefs.isPaired) MobileService.start(context)
    }

    // List order must match the TAB_ constants, because a tab's list index is the value stored in
    // tab and checked in the when below.
    val tabs = listOf(
        Tab("对话", Icons.Filled.Email),
        Tab("任务", Icons.AutoMirrored.Filled.List),
        Tab("审批", Icons.Filled.Notifications),
        Tab("设置", Icons.Filled.Settings),
    )
    val background = MaterialTheme.colorScheme.background
    // Empty, so insets are applied by the content's own padding below.
    val noInsets = WindowInsets(0, 0, 0, 0)
    Scaffold(
        bottomBar = {
            if (!imeShown) NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
            ) {
                tabs.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = i == tab,
                        onClick = { tab = i },
                        icon = {
                            // Show the pending approval count on the approval tab.
                            if (i == TAB_APPROVAL && pending > 0) {
                                // The badge text caps at two characters: 3 pending shows "3", 12
                                // pending shows "9+".
                                BadgedBox(badge = {
                                    Badge { Text(if (pending > 9) "9+" else "$pending") }
                                }) { Icon(t.icon, t.label) }
                            } else {
                                Icon(t.icon, t.label)
                            }
                        },
                        label = { Text(t.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = background,
        contentWindowInsets = noInsets,
    ) { padding ->
        // Centered, width-capped content; imePadding keeps it above the keyboard.
        Box(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // Fills the height but caps the width at MaxContentWidth; on a wider screen the column
            // sits at the top center with equal space on both sides.
            Box(
                Modifier
                    .fillMaxHeight()
                    .widthIn(max = MaxContentWidth)
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            ) {
                // The else branch covers TAB_SETTINGS and any other value, so an unexpected index
                // falls back to the pairing screen.
                when (tab) {
                    TAB_CHAT -> ChatScreen(onOpenSettings = { tab = TAB_SETTINGS })
                    // initialTaskKey is passed on every composition of this tab, but it was
                    // captured once, so later visits still receive the launch-time key.
                    TAB_TASKS -> TasksScreen(initialTaskKey = initialTaskKey, onOpenApprovals = { tab = TAB_APPROVAL })
                    TAB_APPROVAL -> ApprovalScreen()
                    else -> PairingScreen(onPaired = {
                        MobileService.start(context)
                        // Switch to chat after pairing.
                        tab = TAB_CHAT
                    })
                }
            }
        }
    }
}

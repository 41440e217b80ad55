/*
 * The app's single Compose activity: on creation it initializes Prefs, asks for notification
 * permission on Android 13+ when it has not been granted, and sets the Compose content. Each
 * resume and pause is reported to AppForeground, and a resume also clears task notifications
 * through MobileService.
 */
package com.cytetia.uaa

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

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

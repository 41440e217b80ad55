/*
 * The host's part that Android plays on a device and Robolectric does not: it starts and stops the
 * app's MobileService when the app asks for it, and runs the main looper.
 */
package com.cytetia.uaa.start

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cytetia.uaa.MobileService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

object Host {
    private var service: ServiceController<MobileService>? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Forgets the service of an earlier run (each Robolectric test is a new process). */
    fun reset() { service = null }

    /** Creates MobileService on its first start, passes each start on, destroys it when stopped. */
    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val i: Intent = shadow.nextStartedService ?: break
            if (i.component?.className != MobileService::class.java.name) continue
            val c = service ?: Robolectric.buildService(MobileService::class.java, i).create().also { service = it }
            c.withIntent(i).startCommand(0, 1)
        }
        while (true) {
            val i: Intent = shadow.nextStoppedService ?: break
            if (i.component?.className == MobileService::class.java.name) { service?.destroy(); service = null }
        }
    }

    /** Runs the main looper and the services for about [ms] milliseconds of real time. */
    fun run(ms: Long) {
        repeat((ms / 20).toInt()) {
            runServices()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}

/*
 * The start: launches MainActivity under Robolectric as Android would, with the stand-in keystore
 * registered and the stand-in gateway on 127.0.0.1 (its URL and pairing token are printed), runs the
 * main looper for a few seconds and writes a screenshot to target/loomi-start.png.
 * Run: mvn -q test -Dtest=StartApp [-Dloomi.port=PORT] [-Dloomi.seconds=N]
 */
package com.cytetia.uaa.start

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cytetia.uaa.MainActivity
import com.cytetia.uaa.stubs.FakeAndroidKeyStore
import com.cytetia.uaa.stubs.StandInGateway
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val gateway = StandInGateway.start(System.getProperty("loomi.port")?.toIntOrNull() ?: 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.run(1000L * (System.getProperty("loomi.seconds")?.toLongOrNull() ?: 3))
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File("target/loomi-start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Loomi is running; screenshot: ${out.absolutePath}")
        gateway.shutdown()
    }
}

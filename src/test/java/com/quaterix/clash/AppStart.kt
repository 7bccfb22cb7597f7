/*
 * Launches the splash screen, then keeps opening each activity the app starts until none follows
 * within the wait, pumps the looper three more seconds, prints the settled screen's visible texts
 * and draws its view hierarchy into a PNG file.
 */
package com.quaterix.clash

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.quaterix.clash.act.SplashActivity
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the app from its launcher activity, follows the screens it opens
 * until it settles, prints the visible screen's texts and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart : AppTest() {

    @Test
    fun start() {
        var screen: Activity = launch(SplashActivity::class.java)
        // The elvis break ends the loop once nextStarted times out after 15 s with no new start,
        // so screen is the last activity opened.
        while (true) screen = open(nextStarted() ?: break)
        waitUntil(3_000) { false }
        println("== ${screen.javaClass.simpleName}")
        texts(screen.window.decorView).forEach { println(it) }
        val root = screen.window.decorView
        // At w360dp-h640dp-xhdpi the decor view measures 720 by 1280 pixels, which sizes the
        // bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}

package com.bravavo.apps

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.StubServer
import stub.StubSettings
import java.io.File

/**
 * The README's start command. Robolectric has no launcher, so this does the host's part and no
 * more: starts the stub server (unless -Dapi.base.url names a running one), the manifest's
 * providers and MainActivity; prints the texts of the splash and of the screen after it, and
 * writes both as PNGs to target/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val external = System.getProperty("api.base.url")
        val server = if (external == null) StubServer(StubSettings()).start() else null
        try {
            val app = AppHost(external ?: server!!.baseUrl)
            app.waitFor("星河工作室曙光计算引擎")
            // The photo decodes on another thread and then fades in with the logo and caption
            // over 950 ms: wait until its box is no longer the plain dark background.
            app.waitUntil("splash photo shown") { draw(app).let { it.getPixel(it.width / 2, it.height / 3) } != 0xFF101820.toInt() }
            app.idle(1200)
            show(app, "splash")
            app.pastSplash()
            app.idle(1000)
            show(app, "start")
        } finally {
            server?.stop()
        }
    }

    private fun show(app: AppHost, name: String) {
        println("[$name] " + app.texts().joinToString(" | "))
        val bitmap = draw(app)
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[$name] screenshot: ${file.absolutePath}")
    }

    private fun draw(app: AppHost): Bitmap {
        val view = app.activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

package com.drasalia.android.londris

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start (scripts/start.sh): Robolectric plays the host. It launches StartActivity as Android
 * would, with the stand-in backend running, builds each activity that the app itself starts and
 * prints each screen shown; where native graphics run, a PNG of each lands in target/screens.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp : AppTest() {

    @Test
    fun start() {
        var activity: Activity = launch(StartActivity::class.java)
        var screen = 1
        while (true) {
            settle()
            show(activity, screen++)
            activity = try { next(activity, seconds = 10) } catch (e: IllegalStateException) { return }
        }
    }

    private fun settle() {
        val until = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > until }
    }

    private fun show(activity: Activity, number: Int) {
        val title = (activity as? AppCompatActivity)?.supportActionBar?.title ?: activity.title
        println("== Screen $number: ${activity.javaClass.simpleName}, title: $title")
        texts(activity).forEach { println("   $it") }
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$number-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (picture: $file)")
    }
}

package com.drasalia.android.londris

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.drasalia.android.londris.api.TranslationsImpl
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import java.time.Duration

/**
 * Runs the app under Robolectric against the stand-in backend from stubs/, started on this
 * machine for each test, and follows the activities that the app itself starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer().also { it.start() }
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper, moving its clock on, until [condition] holds. */
    fun waitFor(what: String = "condition", seconds: Long = 15, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun loadTranslations() {
        var loaded = false
        TranslationsImpl().update().firstElement().subscribe({ loaded = true }, { throw it })
        waitFor("translations") { loaded }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(MainApplication.instance, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Waits until [from] starts an activity, then creates that activity as Android would. */
    fun next(from: Activity, seconds: Long = 15): Activity {
        var intent: Intent? = null
        waitFor("an activity from ${from.javaClass.simpleName}", seconds) {
            // A permission request is started too, as an intent without a component: skipped.
            intent = shadowOf(from).nextStartedActivity
            intent != null && intent!!.component != null
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Logs in through the app's own login screen and returns the home screen it opens. */
    fun logIn(email: String = "jonas@example.com", password: String = "secret1"): HomeActivity {
        loadTranslations()
        val drawer = launch(BaseDrawerActivity::class.java)
        type(drawer, R.id.input_email_or_phone, email)
        type(drawer, R.id.input_password, password)
        drawer.findViewById<View>(R.id.button_login).performClick()
        return next(drawer) as HomeActivity
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun fragment(activity: Activity): Fragment? =
        (activity as AppCompatActivity).supportFragmentManager.findFragmentById(R.id.content_holder)

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The texts a person sees on the screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

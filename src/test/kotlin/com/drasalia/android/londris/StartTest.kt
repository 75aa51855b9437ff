/*
 * Launches StartActivity and checks where it leads. It should reach the login screen, a retry
 * button when loading fails, or, for an app older than the server's minimum version, only a store
 * link. The failure paths either stop the server before launch or call the activity's listener
 * wrapper directly with a bare VolleyError.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Looper
import android.view.View
import com.android.volley.VolleyError
import com.drasalia.android.londris.fragments.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import java.time.Duration

class StartTest : AppTest() {

    @Test
    fun startLoadsTranslationsThenShowsLogin() {
        val start = launch(StartActivity::class.java)
        val drawer = next(start) as BaseDrawerActivity
        assertTrue(fragment(drawer) is LoginFragment)
        println(texts(drawer))
    }

    @Test
    fun failedLoadShowsRetryAndRetryLoads() {
        server.stop()
        val start = launch(StartActivity::class.java)
        waitFor("retry") { start.findViewById<View>(R.id.retry).isShown }
        // A fresh server is started and kept in server, since the stopped one is not restarted.
        server = StandInServer().also { it.start() }
        click(start, R.id.retry)
        assertTrue(fragment(next(start)) is LoginFragment)
    }

    @Test
    fun aFailedDeprecationCheckShowsRetry() {
        val start = launch(StartActivity::class.java)
        start.CheckDeprecatedResponseListenerWrapper().onErrorResponse(VolleyError())
        // The button is shown at once, with no wait.
        assertTrue(start.findViewById<View>(R.id.retry).isShown)
    }

    @Test
    fun deprecatedAppShowsNewAppButtonOnly() {
        // One above the built version makes this build too old.
        server.minimumVersionCode = BuildConfig.VERSION_CODE + 1
        val start = launch(StartActivity::class.java)
        waitFor("new-app button") { start.findViewById<View>(R.id.newApp).isShown }
        click(start, R.id.newApp)
        val store = shadowOf(start).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${BuildConfig.APPLICATION_ID}", store.dataString)
        // Five seconds of main-looper time pass with no new activity, so the outdated app stays on
        // this screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(null, shadowOf(start).nextStartedActivity)
    }
}

/*
 * Checks how authorized calls behave when they fail. A token the server has expired is refreshed
 * and the call is repeated. A refusal shows its message, and a token the server does not know is
 * not refreshed. The tests start from AppTest.logIn and call the web service directly with a
 * listener that counts errors and restarts.
 */
package com.drasalia.android.londris

import android.view.View
import android.widget.ListView
import com.android.volley.VolleyError
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.CoinPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExpiredTokenTest : AppTest() {

    private val session get() = MainApplication.instance.sessionPreferences

    /** Home once its location is chosen, without its request for the location permission. */
    private fun home() = logIn().also { home ->
        shadowOf(home).clearNextStartedActivities()
        // The permission request is cleared first, so a later next(home) sees only the coin
        // packages screen.
        waitFor("the washcoins button") { home.findViewById<View>(R.id.buy_washcoins).isShown }
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedAndTheCallRepeated() {
        val home = home()
        val expired = session.getAccessToken()
        server.expireAccessTokens()
        click(home, R.id.buy_washcoins)
        val list = next(home).findViewById<ListView>(R.id.list_coin_packages)
        waitFor("coin packages") { list.adapter.count > 0 }
        // Packages arriving with a new access token show the 401 was followed by a refresh and a
        // repeated call.
        assertNotEquals(expired, session.getAccessToken())
    }

    @Test
    fun aRefusalShowsItsMessageAndAnUnknownTokenIsNotRefreshed() {
        home()
        var errors = 0
        var restarts = 0
        val listener = object : AuthRequestResponseListener(MainApplication.instance) {
            override fun onRestartRequest() { restarts++ }
            // Keeps the base error handling, which shows the toast, and then counts the error.
            override fun onErrorResponse(error: VolleyError?) = super.onErrorResponse(error).also { errors++ }
        }
        val webService = MainApplication.instance.webService
        // The server refuses package 99 with a message of its own.
        webService.postCheckoutCoinPackage(CoinPackage(id = 99), "card", listener)
        waitFor("the refusal") { errors == 1 }
        assertEquals("This package is not sold here.", lastToast())
        session.setAccessToken("unknown")
        webService.getCoinPackages(listener)
        waitFor("the 401") { errors == 2 }
        // A refresh would have come back by the time this second call does.
        webService.getCoinPackages(listener)
        waitFor("the second 401") { errors == 3 }
        // No restart was asked for, and the unknown token was not replaced.
        assertEquals(0, restarts)
        assertEquals("unknown", session.getAccessToken())
    }
}

package com.drasalia.android.londris

import android.os.Looper
import android.util.StringBuilderPrinter
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /** The home buttons shown, and the toolbar's wallet block. */
    private fun shown(home: HomeActivity) = listOf(R.id.buy_washer, R.id.buy_dryer, R.id.buy_addons, R.id.buy_locker,
        R.id.book_washer, R.id.buy_washcoins, R.id.button_laundry_details, R.id.toolbar_wallet)
        .filter { home.findViewById<View>(it).isShown }.map { home.resources.getResourceEntryName(it) }

    /** Waits until home is at [location] with [buttons] shown. */
    private fun expect(home: HomeActivity, location: Long, vararg buttons: String) {
        val prefs = MainApplication.instance.sessionPreferences
        runCatching { waitFor { prefs.getLocationID() == location && shown(home) == buttons.toList() } }
        assertEquals(location, prefs.getLocationID())
        assertEquals(buttons.toList(), shown(home))
    }

    @Test
    fun homeShowsTheButtonsOfTheChosenLocationAndANewSessionForAnother() {
        val home = logIn()
        val prefs = MainApplication.instance.sessionPreferences
        // No saved location and no device location: the last order's, none yet, so the first one.
        val highStreet = arrayOf("buy_washer", "buy_dryer", "buy_addons", "book_washer", "buy_washcoins", "toolbar_wallet")
        expect(home, 1, *highStreet)
        assertEquals("5.00 £", home.findViewById<TextView>(R.id.toolbar_wallet).text.toString())
        val session = prefs.getSessionID()

        home.findViewById<Spinner>(R.id.spinner_select_location).setSelection(1)
        expect(home, 2, "buy_washer", "buy_dryer", "buy_locker", "book_washer", "buy_washcoins", "toolbar_wallet")
        assertEquals("Riverside Laundry", prefs.getLocationName())
        assertNotEquals(session, prefs.getSessionID())

        // Back at a location without lockers, the lockers button goes again.
        home.findViewById<Spinner>(R.id.spinner_select_location).setSelection(0)
        expect(home, 1, *highStreet)
    }

    @Test
    fun theLoadingPanelStaysUntilTheLastAnswerOfAVisit() {
        val home = logIn()
        val panel = home.findViewById<View>(R.id.progress_panel)
        waitFor("home") { MainApplication.instance.sessionPreferences.getSessionID().isNotEmpty() && !panel.isShown }
        // A visit asks again for bookings, orders, the configuration, washers, dryers and add-ons.
        fragment(home)!!.onResume()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (panel.isShown && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        }
        assertFalse(panel.isShown)
        Thread.sleep(500)
        // No answer was still to come when the panel went.
        val queue = StringBuilder().also { Looper.getMainLooper().dump(StringBuilderPrinter(it), "") }
        assertFalse(queue.contains("ResponseDeliveryRunnable"))
    }
}

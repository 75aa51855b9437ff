/*
 * Drives the drawer's profile, FAQ, terms and report entries, and home's lockers button, through
 * the app's real activities against the local server. The tests stop that server to reach the
 * failure paths. Each test starts with logIn() from AppTest. It then reaches a screen either
 * through openFromDrawer, which finds the entry by its translated label rather than by its
 * position, or through a button. The checks read toasts, view visibility and the server's own
 * texts, so a saved edit must show up again when the profile is reopened.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.drasalia.android.londris.fragments.ProfileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Profile, FAQ, terms, report and the lockers page, from the drawer and home. */
class ProfileTest : AppTest() {

    /** Opens the drawer and taps the entry labelled with the translation of [key]. */
    private fun openFromDrawer(activity: Activity, key: String) {
        // The false turns the animation off, so the drawer is open as soon as this call returns.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        val list = activity.findViewById<ListView>(R.id.drawer_list)
        val label = MainApplication.instance.translations[key]
        // first throws when no entry equals the label, so a missing translation or drawer item
        // fails here instead of clicking the wrong row.
        val position = (0 until list.count).first { list.adapter.getItem(it) == label }
        // The adapter builds the row's view, and it is passed with the row's position and id, so
        // the item click listener gets the same arguments as a tap.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.getItemIdAtPosition(position))
    }

    private fun field(activity: Activity, id: Int) = activity.findViewById<EditText>(id).text.toString()

    /**
     * Returns the location spinner once the profile has loaded. The lambda looks the spinner up
     * again on each check, so the wait sees the view of the profile screen now shown. The count of
     * 2 is the number of locations in the seed data.
     */
    private fun openProfile(home: Activity, firstName: String): Spinner {
        openFromDrawer(home, "profile")
        val spinner = { home.findViewById<Spinner>(R.id.spinner_select_location) }
        waitFor("profile") { field(home, R.id.input_first_name) == firstName && spinner().adapter?.count == 2 }
        return spinner()
    }

    @Test
    fun profileLoadsEditsAndSaves() {
        val home = logIn()
        var spinner = openProfile(home, "Jonas")
        assertEquals("jonas@example.com", field(home, R.id.input_email))
        // In the seed data Jonas's saved location is 1, and that is the spinner's selected id.
        assertEquals(1L, spinner.selectedItemId)

        type(home, R.id.input_first_name, "Jon")
        // Position 1 is the second location, whose id 2 must be read back after the save.
        spinner.setSelection(1)
        click(home, R.id.button_submit)
        waitFor("saved") { lastToast() == "Profile saved." }

        // A new profile screen reads back what the stand-in kept.
        spinner = openProfile(home, "Jon")
        assertEquals(2L, spinner.selectedItemId)
    }

    @Test
    fun profileRefusesMismatchedPasswordsAndBadInput() {
        val home = logIn()
        openProfile(home, "Jonas")
        type(home, R.id.input_first_name, "Changed")
        type(home, R.id.input_password, "secret2")
        type(home, R.id.input_password_repeat, "secret3")
        click(home, R.id.button_submit)
        // The toast is checked with no wait, because the mismatch is caught on the device before
        // any request goes out.
        assertEquals("The passwords must match.", lastToast())

        type(home, R.id.input_password_repeat, "secret2")
        // With the passwords now equal, only the e-mail is wrong. The server refuses the profile,
        // and the app shows the translated error_update_profile text.
        type(home, R.id.input_email, "no address")
        click(home, R.id.button_submit)
        waitFor("refusal") { lastToast() == "The profile could not be saved." }

        // Reopening waits for "Jonas", so the changed first name was not kept either.
        openProfile(home, "Jonas")
        assertEquals("jonas@example.com", field(home, R.id.input_email))
    }

    @Test
    fun profileWhoseLocationsCantBeHadStopsLoading() {
        val home = logIn()
        openProfile(home, "Jonas")
        // With the server down, the profile answer is handed straight to the listener, which then
        // starts the locations request that must fail.
        server.stop()
        (fragment(home) as ProfileFragment).GetProfileListener(MainApplication.instance).onResponse("""{"firstName": "Jonas"}""")
        // The listener shows the panel synchronously; it must be hidden again once the failed
        // request reports back.
        assertTrue(home.findViewById<View>(R.id.progress_panel).isShown)
        waitFor("the locations' failure") { !home.findViewById<View>(R.id.progress_panel).isShown }
    }

    @Test
    fun faqAndTermsShowTheServersTexts() {
        val home = logIn()
        openFromDrawer(home, "faq")
        waitFor("FAQ") { "How do I start a machine?" in texts(home) }
        openFromDrawer(home, "terms_and_privacy")
        waitFor("terms") {
            // The terms arrive as HTML, so the check only looks for a phrase from their body.
            home.findViewById<TextView>(R.id.text_terms_conditions)?.text?.contains("Payments are final") == true
        }
    }

    @Test
    fun offlineTheFaqLeftAndTheTermsFailedLeaveNoLoadingBehind() {
        val home = logIn()
        server.stop()
        // The FAQ is left for the terms at once, while its own request is still failing; neither
        // screen may leave the progress panel up.
        openFromDrawer(home, "faq")
        openFromDrawer(home, "terms_and_privacy")
        // This is the translation of the generic "error" code.
        waitFor("the terms' error") { lastToast() == "Something went wrong." }
        assertFalse(home.findViewById<View>(R.id.progress_panel).isShown)
    }

    @Test
    fun reportNeedsTextThenSendsAndCloses() {
        val home = logIn()
        openFromDrawer(home, "report_problem")
        var report = next(home) as ReportActivity
        // The empty report is refused on the device: the toast is there with no wait, and the
        // screen stays open.
        click(report, R.id.button_send_report)
        assertEquals("Please describe the problem.", lastToast())
        assertFalse(report.isFinishing)

        // Blanks pass the app's check; the server refuses them, its reason is shown and the screen closes.
        type(report, R.id.input_report, "   ")
        click(report, R.id.button_send_report)
        waitFor("refusal") { report.isFinishing }
        assertEquals("The text is empty.", lastToast())

        openFromDrawer(home, "report_problem")
        // A new report screen must be opened, because the first one has finished.
        report = next(home) as ReportActivity
        type(report, R.id.input_report, "Dryer 1 does not heat.")
        click(report, R.id.button_send_report)
        waitFor("sent") { report.isFinishing }
        assertEquals("Thank you, the report was sent.", lastToast())
    }

    @Test
    fun lockersButtonOpensTheLockersPage() {
        val home = logIn()
        val spinner = home.findViewById<Spinner>(R.id.spinner_select_location)
        // Home settles on the user's laundry, which has no lockers, before another is chosen.
        waitFor("first laundry") {
            MainApplication.instance.sessionPreferences.getSessionID().isNotEmpty() &&
                !home.findViewById<View>(R.id.progress_panel).isShown
        }
        // High Street, location 1, has no external lockers in the seed data, so the button is
        // gone.
        assertEquals(View.GONE, home.findViewById<View>(R.id.buy_locker).visibility)
        // Position 1 is Riverside, the location that has external lockers.
        spinner.setSelection(1)
        waitFor("lockers button") { home.findViewById<View>(R.id.buy_locker).isShown }
        click(home, R.id.buy_locker)
        val order = next(home)
        // The page must load the server's /lockers address on port 8089, where the local server
        // listens.
        assertEquals("http://127.0.0.1:8089/lockers", shadowOf(order.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}

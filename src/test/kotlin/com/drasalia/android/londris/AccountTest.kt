/*
 * Tests the account flows end to end: logging in, registering with an SMS code, resetting a
 * password, switching language from login and from settings, and logging out. Each test starts
 * either from the login screen that StartActivity opens or from AppTest.logIn. It drives views by
 * id through AppTest's type and click helpers and follows each activity the app starts with next.
 * Expected toasts are looked up by translation key, so they match whichever language is loaded.
 * The language tests find the activity the app recreates and compare its texts with the texts from
 * before the switch.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.drasalia.android.londris.fragments.LoginFragment
import com.drasalia.android.londris.fragments.RegistrationFragment
import com.drasalia.android.londris.fragments.SMSConfirmationFragment
import com.drasalia.android.londris.fragments.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * A getter, so MainApplication.getInstance() is called again on each access instead of once
     * when the test object is built.
     */
    private val app get() = MainApplication.getInstance()

    /** The login screen as the app's start opens it. */
    private fun loginScreen() = next(launch(StartActivity::class.java)) as BaseDrawerActivity

    private fun text(key: String) = app.translations[key]

    /**
     * Polls, because the toast appears only after the server's answer has been handled on the main
     * looper.
     */
    private fun waitForToast(key: String) = waitFor("toast $key") { lastToast() == text(key) }

    /** The activity that the app made anew in place of [old]. */
    private fun recreated(old: Activity): Activity {
        var new: Activity? = null
        // The old instance can still be listed, so the search wants a resumed activity of the same
        // class that is a different object; the !== check stops old from matching itself.
        waitFor("a recreated ${old.javaClass.simpleName}") {
            new = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .firstOrNull { it !== old && it.javaClass == old.javaClass }
            new != null
        }
        // waitFor returns only once new is non-null and throws on time-out, so the !! cannot fail
        // here.
        return new!!
    }

    private fun drawerItem(activity: Activity, key: String) {
        // The drawer opens without animation, and the row is then found by its translated title
        // rather than by a fixed position.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(android.view.Gravity.START, false)
        val list = activity.findViewById<ListView>(R.id.drawer_list)
        // first throws NoSuchElementException when no row carries that text.
        val position = (0 until list.count).first { list.getItemAtPosition(it) == text(key) }
        list.performItemClick(null, position, 0)
    }

    private fun pickLanguage(activity: Activity, code: String) {
        val spinner = activity.findViewById<Spinner>(R.id.spinner_select_language)
        // Selects by the index in availableLanguages, taking the spinner's order to match it;
        // recreated is then used to pick up the activity the app builds after the change.
        spinner.setSelection(app.translations.availableLanguages.indexOfFirst { it.code == code })
    }

    @Test
    fun logInStoresTokensAndProfileThenOpensHome() {
        val login = loginScreen()
        type(login, R.id.input_email_or_phone, "jonas@example.com")
        type(login, R.id.input_password, "secret1")
        click(login, R.id.button_login)
        assertTrue(next(login) is HomeActivity)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_panel).visibility)
        assertTrue(app.sessionPreferences.getAccessToken().isNotEmpty())
        assertTrue(app.sessionPreferences.getRefreshToken().isNotEmpty())
        // These values come from the server's profile for this account: default location 1 and a
        // balance kept as the string "5.00".
        assertEquals(1L, app.userPreferences.getDefaultLocationId())
        assertEquals("5.00", app.userPreferences.getWalletBalance())
    }

    @Test
    fun logInRefusesEmptyFieldsAndBadCredentials() {
        val login = loginScreen()
        type(login, R.id.input_email_or_phone, "jonas@example.com")
        click(login, R.id.button_login)
        // Only the e-mail is filled in, so the form check refuses the login at once; no wait is
        // needed and the progress panel never shows.
        assertEquals(text("error_login_form"), lastToast())
        assertFalse(login.findViewById<View>(R.id.progress_panel).isShown)

        // The e-mail from the step before stays in place; this time the call reaches the server,
        // so the toast has to be awaited.
        type(login, R.id.input_password, "wrong")
        click(login, R.id.button_login)
        waitForToast("invalid_credentials")
        assertNull(shadowOf(login).nextStartedActivity)
        // A refused login stores no access token, leaving it empty.
        assertEquals("", app.sessionPreferences.getAccessToken())
    }

    @Test
    fun createAccountConfirmsBySmsThenBackToLogin() {
        val login = loginScreen()
        click(login, R.id.button_create_account)
        waitFor("registration") { fragment(login) is RegistrationFragment }
        type(login, R.id.input_first_name, "Ona")
        type(login, R.id.input_last_name, "Onaitė")
        type(login, R.id.input_email, "jonas@example.com")
        type(login, R.id.input_phone, "+37060000009")
        type(login, R.id.input_password, "secret9")
        click(login, R.id.button_register)
        waitForToast("user_exists")

        // Only the e-mail changes; the other fields keep what was typed before.
        type(login, R.id.input_email, "ona@example.com")
        click(login, R.id.button_register)
        waitFor("SMS step") { fragment(login) is SMSConfirmationFragment }
        assertTrue(app.userPreferences.getConfirmationToken().isNotEmpty())

        // The server keeps the code it sent to this phone number.
        val code = server.smsCode("+37060000009")!!
        // Picks a code that cannot equal the real one: "2222" if the real code is "1111", and
        // "1111" otherwise.
        type(login, R.id.input_sms_code, if (code == "1111") "2222" else "1111")
        click(login, R.id.button_verify)
        waitForToast("code_invalid")
        assertTrue(fragment(login) is SMSConfirmationFragment)

        type(login, R.id.input_sms_code, code)
        click(login, R.id.button_verify)
        waitForToast("you_can_login")
        waitFor("login") { fragment(login) is LoginFragment }
        type(login, R.id.input_email_or_phone, "ona@example.com")
        type(login, R.id.input_password, "secret9")
        click(login, R.id.button_login)
        assertTrue(next(login) is HomeActivity)
    }

    @Test
    fun forgotPasswordSendsInstructionsOrKeepsScreenOnUnknownEmail() {
        val login = loginScreen()
        click(login, R.id.forgot_password)
        val forgot = next(login) as ForgotPasswordActivity
        type(forgot, R.id.input_email, "nobody@example.com")
        click(forgot, R.id.button_submit)
        // Compared as literal English text, not through a translation key.
        waitFor("error toast") { lastToast() == "No account uses this e-mail address." }
        assertFalse(forgot.isFinishing)

        type(forgot, R.id.input_email, "jonas@example.com")
        click(forgot, R.id.button_submit)
        waitForToast("password_reset_instructions_sent")
        assertTrue(forgot.isFinishing)
    }

    /** The texts on screen and in the drawer. */
    private fun allTexts(activity: Activity): List<String> {
        val list = activity.findViewById<ListView>(R.id.drawer_list)
        // Drawer rows are read from the list's items, so they are counted whether or not the
        // drawer is open.
        return texts(activity) + (0 until list.count).map { list.getItemAtPosition(it).toString() }
    }

    @Test
    fun loginSpinnerChangesEveryText() {
        val login = loginScreen()
        val english = allTexts(login)
        pickLanguage(login, "lt")
        val again = recreated(login)
        assertEquals("lt", app.translations.language.code)
        assertTrue(fragment(again) is LoginFragment)
        val lithuanian = allTexts(again)
        // The texts checked here belong to the login form and to the drawer, which both have to be
        // translated.
        assertTrue(lithuanian.containsAll(listOf("Prisijungti", "Sukurti paskyrą", "Pamiršote slaptažodį?", "Nustatymai")))
        // Exactly one text is allowed to be the same in both languages; any other text left in
        // English would appear in the intersection and fail the test.
        assertEquals(setOf("Londris"), lithuanian.intersect(english.toSet()))
    }

    @Test
    fun settingsFromDrawerChangesLanguage() {
        val home = logIn()
        // Home's answers must be in first: one that comes after home is left ends in a crash.
        waitFor("home loaded") {
            home.findViewById<View>(R.id.toolbar_wallet).isShown && !home.findViewById<View>(R.id.progress_panel).isShown
        }
        drawerItem(home, "settings")
        waitFor("settings") { fragment(home) is SettingsFragment }
        assertEquals("Settings", home.supportActionBar?.title)
        pickLanguage(home, "lt")
        // The cast holds because recreated returns an activity of the same class as home.
        val again = recreated(home) as HomeActivity
        assertTrue(fragment(again) is SettingsFragment)
        assertEquals("Nustatymai", again.supportActionBar?.title)
        assertTrue(allTexts(again).containsAll(listOf("Kalba", "Atsijungti")))
    }

    @Test
    fun logOutFromDrawerShowsLogin() {
        val home = logIn()
        drawerItem(home, "logout")
        val login = next(home) as BaseDrawerActivity
        assertTrue(fragment(login) is LoginFragment)
        // Logging out empties both stored tokens.
        assertEquals("", app.sessionPreferences.getAccessToken())
        assertEquals("", app.sessionPreferences.getRefreshToken())
    }
}

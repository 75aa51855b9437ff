/*
 * Gives each screen activity built on it a navigation drawer, and when launched as itself it sends
 * the user to the login fragment or to HomeActivity, depending on whether the stored access token
 * is empty. onCreate links the drawer toggle to the toolbar, fills the drawer list from
 * translation keys and restores the last title key. A drawer click maps its key to a fragment swap
 * through showScreen, to another activity, or to a logout that restarts this class in a new task.
 * The login and registration callbacks step through LoginFragment, RegistrationFragment and
 * SMSConfirmationFragment, then back to LoginFragment.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.drasalia.android.londris.fragments.FAQFragment
import com.drasalia.android.londris.fragments.LoginFragment
import com.drasalia.android.londris.fragments.OrderHistoryFragment
import com.drasalia.android.londris.fragments.ProfileFragment
import com.drasalia.android.londris.fragments.ProfileFragmentJHC
import com.drasalia.android.londris.fragments.RegistrationFragment
import com.drasalia.android.londris.fragments.ReservationsFragment
import com.drasalia.android.londris.fragments.SMSConfirmationFragment
import com.drasalia.android.londris.fragments.SettingsFragment
import com.drasalia.android.londris.fragments.TCPrivacyFragment
import com.drasalia.android.londris.listeners.RegistrationStepsListener

/**
 * An activity with the app's drawer. Started as itself (not a subclass) it is the login screen,
 * or opens home when an access token is stored.
 */
open class BaseDrawerActivity : BaseFragmentHolderActivity(), LoginFragment.ItemsClickListener,
    RegistrationStepsListener {

    companion object {
        /**
         * Bundle key under which onSaveInstanceState stores titleKey and from which onCreate reads
         * it back.
         */
        private const val KEY_TITLE = "title_key"
    }

    override val layoutId: Int
        get() = R.layout.activity_base_drawer

    /** Translation key of the title of the screen opened from the drawer. */
    private var titleKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, findViewById<Toolbar>(R.id.toolbar), 0, 0)
        drawerLayout.addDrawerListener(toggle)
        // Called after the listener is added, so the toggle icon matches whether the drawer is
        // open right now.
        toggle.syncState()
        // The last drawer entry is chosen from the token at this moment, so it only changes when
        // an activity is created again, as HomeActivity is after login.
        bindDrawer(drawerLayout)
        // After a recreation (e.g. a language change) the title is set again in the new language.
        savedInstanceState?.getString(KEY_TITLE)?.let { showTitle(it) }

        // Runs only on a first creation of this exact class. Subclasses such as HomeActivity put
        // in their own content, and a recreated activity keeps the fragment the fragment manager
        // restored.
        if (savedInstanceState == null && javaClass == BaseDrawerActivity::class.java) {
            // An empty token means logged out; bindDrawer uses the same test.
            if (mainApplication.sessionPreferences.getAccessToken().isEmpty()) {
                replaceContent(LoginFragment())
            } else {
                // openHome also finishes this activity, so Back from home does not come back here.
                openHome()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on each resume because the wallet flag and balance live outside this activity
        // and can change while another screen is in front.
        updateToolbarWalletBlock()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // titleKey is null until a drawer screen has been opened; the safe call in onCreate then
        // skips the restore.
        outState.putString(KEY_TITLE, titleKey)
    }

    fun setToolbarTitle(title: String?) {
        setScreenTitle(title)
    }

    /**
     * Shows the stored wallet balance in the toolbar while the chosen location has a wallet.
     */
    fun updateToolbarWalletBlock() {
        val walletBlock = findViewById<TextView>(R.id.toolbar_wallet)
        // A plain in-memory flag in MainApplication, so it is false until something sets it.
        if (mainApplication.walletEnabled) {
            walletBlock.text = "${mainApplication.userPreferences.getWalletBalance()} ${getString(R.string.currency_symbol)}"
            walletBlock.visibility = View.VISIBLE
        } else {
            walletBlock.visibility = View.GONE
        }
    }

    private fun bindDrawer(drawerLayout: DrawerLayout) {
        val loggedIn = mainApplication.sessionPreferences.getAccessToken().isNotEmpty()
        // These strings serve both as translation keys for the labels and as the cases of
        // onDrawerItemClicked, so a new entry needs a matching branch there.
        val keys = listOf("home", "profile", "reservations", "order_history", "faq",
            "terms_and_privacy", "report_problem", "settings", if (loggedIn) "logout" else "login")
        val translations = mainApplication.translations
        findViewById<ListView>(R.id.drawer_list).apply {
            adapter = ArrayAdapter(this@BaseDrawerActivity, android.R.layout.simple_list_item_1,
                keys.map { translations[it] })
            setOnItemClickListener { _, _, position, _ ->
                drawerLayout.closeDrawers()
                // position indexes keys directly because the adapter was built from keys in the
                // same order.
                onDrawerItemClicked(keys[position])
            }
        }
    }

    private fun onDrawerItemClicked(key: String) {
        // A key with no branch does nothing. Each fragment branch also records its key as the
        // title.
        when (key) {
            "home" -> openHome()
            "profile" -> showScreen(key, if (BuildConfig.FLAVOR == "jhc") ProfileFragmentJHC() else ProfileFragment())
            "reservations" -> showScreen(key, ReservationsFragment())
            "order_history" -> showScreen(key, OrderHistoryFragment())
            "faq" -> showScreen(key, FAQFragment())
            "terms_and_privacy" -> showScreen(key, TCPrivacyFragment())
            "report_problem" -> startActivity(Intent(this, ReportActivity::class.java))
            "settings" -> showScreen(key, SettingsFragment())
            "logout" -> {
                // The session is cleared before the restart, so the new instance's onCreate finds
                // an empty token and shows LoginFragment.
                mainApplication.sessionPreferences.logout()
                // A new task, so nothing of the session stays behind the login screen.
                startActivity(Intent(this, BaseDrawerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
            "login" -> showScreen(key, LoginFragment())
        }
    }

    private fun showScreen(key: String, fragment: Fragment) {
        showTitle(key)
        replaceContent(fragment)
    }

    private fun showTitle(key: String) {
        titleKey = key
        // The key is kept rather than the text, so after a recreation the title is looked up again
        // in the current language.
        setScreenTitle(mainApplication.translations[key])
    }

    private fun openHome() {
        // CLEAR_TOP removes any activities above an existing HomeActivity in the task; finish()
        // then removes this one as well.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    override fun onLoginClicked() {
        openHome()
    }

    override fun onCreateAccountClicked() {
        // replaceContent adds no back stack entry, so Back during registration leaves the activity
        // rather than returning to the previous step.
        replaceContent(RegistrationFragment())
    }

    override fun onForgotPasswordClicked() {
        // A separate activity, so finishing it returns to this login screen.
        startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    override fun onStep1Completed() {
        replaceContent(SMSConfirmationFragment())
    }

    /**
     * SMSConfirmationFragment has already shown you_can_login; the user logs in next.
     */
    override fun onStep2Completed() {
        replaceContent(LoginFragment())
    }
}

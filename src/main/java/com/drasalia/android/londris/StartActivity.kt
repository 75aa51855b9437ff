/*
 * Start screen that runs a fixed chain: load translations, check whether the app is deprecated,
 * refresh the token, then open BaseDrawerActivity after a delay. A failure in translations or the
 * deprecation check shows a retry option, and retryLoading restarts the chain from the top. A
 * deprecated answer stops the chain and shows a new-app button instead. The shared handler holds
 * the delayed launch, which onDestroy cancels.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

import com.android.volley.VolleyError
import com.drasalia.android.londris.api.TranslationsImpl
import com.drasalia.android.londris.fragments.StartFragment
import com.drasalia.android.londris.listeners.RefreshTokenResponseListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logInfo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class StartActivity : BaseFragmentHolderActivity() {
    /**
     * Milliseconds waited before leaving for the next screen.
     */
    private val loaderDelay = 3500L
    private val handler = Handler()
    var isDeprecated: Boolean = false
    /**
     * Set from newAppUrl only when the server reports deprecation; it stays empty otherwise.
     */
    var uri: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        // Flavor-specific themes
        if("swuk" == "laundromat"){
            setTheme(R.style.StartActivity_Theme_Laundromat)
        }
        if("swuk" == "lavis"){
            setTheme(R.style.StartActivity_Theme_NoActionBar)
        }
        // setTheme must run before super.onCreate so the theme is in effect when the views are
        // created.
        super.onCreate(savedInstanceState)
        replaceContent(StartFragment())
        updateTranslations()
        // The drawer is locked closed so the menu cannot be opened from the start screen.
        findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        updateContentVisibility()
    }

    private fun updateContentVisibility(){
        // The last comparison matches, so the toolbar is hidden.
        if("swuk" == "washstation21" || "swuk" == "lavis" || "swuk" == "laundromat" || "swuk" == "washplay" || "swuk" == "swuk")
            findViewById<View>(R.id.toolbar).setVisibility(View.GONE)
        if("swuk" == "laundromat" || "swuk" == "lavis")
            findViewById<View>(R.id.content_holder)?.setBackground(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending delayed launch, so no new activity starts after this screen is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    fun retryLoading(){
        updateTranslations()
    }

    private fun updateTranslations(){
        // Only the first emission of update() is used. It is delayed 1000 ms and handled on the
        // main thread; an error at any point shows retry.
        TranslationsImpl().update()
            .subscribeOn(Schedulers.io())
            .firstElement()
            .delay(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe ({
                mainApplication.webService.getDeprecated(CheckDeprecatedResponseListenerWrapper())
            }, {
                showError()
            })
    }

    private fun showError(){
        // Returns silently if no fragment is shown, and assumes the fragment there is a
        // StartFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.content_holder) ?: return
        (fragment as StartFragment).showRetry()
    }

    inner class CheckDeprecatedResponseListenerWrapper: ResponseListener<String> {
        override fun onResponse(response: String) {
            // getBoolean throws if isDeprecated is absent or not a boolean.
            val jsonObj = JSONObject(response)
            val isDeprecated = jsonObj.getBoolean("isDeprecated")
            if(isDeprecated) {
                // The URL is kept for later use, and returning here skips the token refresh, so
                // the app never moves on.
                uri = jsonObj.getString("newAppUrl")
                val fragment = supportFragmentManager.findFragmentById(R.id.content_holder) ?: return
                (fragment as StartFragment).showNewAppButton()
                return
            }
            // The token is refreshed only when the app is not deprecated.
            mainApplication.webService.refreshToken(RefreshTokenResponseListenerWrapper())
        }

        override fun onErrorResponse(error: VolleyError?) {
            // The error is logged and the retry button shown.
            logInfo(ResponseParser.parseErrorCode(error))
            showError()
        }
    }

    inner class RefreshTokenResponseListenerWrapper: RefreshTokenResponseListener(mainApplication.sessionPreferences) {
        override fun onResponse(response: String){
            super.onResponse(response)
            startDelayed<BaseDrawerActivity>()
        }

        /**
         * Errors still lead on, so a failed refresh does not block entry to the app.
         */
        override fun onErrorResponse(error: VolleyError?){
            super.onErrorResponse(error)
            startDelayed<BaseDrawerActivity>()
        }

        /**
         * reified lets T::class.java build the Intent for the given activity type.
         */
        private inline fun <reified T : Activity> startDelayed(){
            // Waits 3.5 s, unless this screen is left first. finish() removes this screen so Back
            // cannot return to it.
            handler.postDelayed({ startActivity(Intent(this@StartActivity, T::class.java)); finish() }, loaderDelay)
        }
    }
}

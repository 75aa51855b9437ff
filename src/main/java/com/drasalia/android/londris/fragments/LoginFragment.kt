/*
 * Runs the login screen: a language spinner, an email-or-phone field, a password field, and three
 * buttons whose navigation goes to the hosting activity through ItemsClickListener. A login click
 * with both fields filled starts stateTracker activity and sends the login request.
 * LoginResponseListener stores the access and refresh tokens, then asks for the profile and a
 * token. The activation is ended by the profile listener, after it saves the user's location and
 * wallet balance and reports onLoginClicked, or by either error handler.
 */
package com.drasalia.android.londris.fragments

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LanguageSpinnerAdapter
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.LanguageSelectedListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.logInfo

class LoginFragment : BaseFragment() {

    /**
     * Must be implemented by the hosting activity, since the fragment casts its context to this
     * type.
     */
    interface ItemsClickListener {

        fun onCreateAccountClicked()

        fun onForgotPasswordClicked()

        fun onLoginClicked()

    }

    /**
     * Resolved on first click. A host that does not implement ItemsClickListener fails here with a
     * ClassCastException.
     */
    private val buttonClickListener : ItemsClickListener by lazy { context as ItemsClickListener }

    private val spinnerAdapter by lazy {
        LanguageSpinnerAdapter(requireContext(), translations.value.availableLanguages)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, parent, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Spinner>(R.id.spinner_select_language).apply {
            adapter = spinnerAdapter
            activity?.let {
                onItemSelectedListener = LanguageSelectedListener(mainApplication, it, spinnerAdapter)
            }
            // Requires a current language with a non-null code. The spinner starts at that
            // language's position in the adapter.
            setSelection(spinnerAdapter.getPosition(translations.value.language?.code!!))
            // With a single available language, the spinner is drawn with the plain input
            // background.
            if (spinnerAdapter.count == 1) {
                setBackgroundResource(R.drawable.input_default)
            }
        }

        val emailOrPhoneInput = ValidatableInput(view.findViewById(R.id.input_email_or_phone)).apply {
            inputField.inputType = InputType.TYPE_CLASS_TEXT
            setHint(translations.value["email_or_phone"])
        }

        val passwordInput = ValidatableInput(view.findViewById(R.id.input_password)).apply {
            setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            setHint(translations.value["password"])
        }

        view.findViewById<View>(R.id.button_login).setOnClickListener {
            // If either field is empty, the translated form error is shown and nothing is sent, so
            // no activation is started.
            if (emailOrPhoneInput.isEmpty() || passwordInput.isEmpty()) {
                Toast.makeText(context, translations.value["error_login_form"], Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            stateTracker.requestActivation()
            webService.login(emailOrPhoneInput.text, passwordInput.text, LoginResponseListener())
        }

        view.findViewById<View>(R.id.button_create_account).setOnClickListener {
            buttonClickListener.onCreateAccountClicked()
        }

        view.findViewById<View>(R.id.forgot_password).setOnClickListener {
            buttonClickListener.onForgotPasswordClicked()
        }

    }

    inner class LoginResponseListener : ResponseListener<String> {

        override fun onResponse(response: String) {
            mainApplication.sessionPreferences.apply {
                // Both tokens come from the same response body, looked up by key, and are saved
                // before the follow-up requests are sent.
                val accessToken = ResponseParser.parseToken(response, "access_token")
                val refreshToken = ResponseParser.parseToken(response, "refresh_token")
                setAccessToken(accessToken)
                setRefreshToken(refreshToken)
                /**
                 *  After login, request the user's profile data and a new access token.
                 *  Each result is handled in its own listener.
                 */
                webService.getProfileData(ProfileDataResponseListener())
                webService.token(TokenResponseListener())
            }
        }

        /**
         * A failed login ends the activation started by the click, since no profile request
         * follows.
         */
        override fun onErrorResponse(error: VolleyError?) {
            val errorCode = ResponseParser.parseErrorCode(error)
            logInfo(errorCode)
            Toast.makeText(context, translations.value[errorCode], Toast.LENGTH_SHORT).show()
            stateTracker.requestDeactivation()
        }

    }

    inner class ProfileDataResponseListener : AuthRequestResponseListener(mainApplication) {

        /**
         * Re-sends the profile request with a fresh listener. The activation from the login click
         * stays open until a response arrives.
         */
        override fun onRestartRequest() {
            webService.getProfileData(ProfileDataResponseListener())
        }

        override fun onResponse(response: String) {
            logInfo(response)
            val user = ResponseParser.parseUser(response)
            mainApplication.userPreferences.apply {
                setDefaultLocationId(user.locationId)
                setWalletBalance(user.walletBalance)
            }
            // This is the only success path that ends the login activation, and it runs before
            // navigating away via onLoginClicked.
            stateTracker.requestDeactivation()
            buttonClickListener.onLoginClicked()
        }

    }

    inner class TokenResponseListener : ResponseListener<String> {

        /**
         * A successful token response only logs. Nothing is stored, and ending the activation is
         * left to the profile listener.
         */
        override fun onResponse(response: String) {
            logInfo("token response received")
        }

        override fun onErrorResponse(error: VolleyError?) {
            val errorCode = ResponseParser.parseErrorCode(error)
            logInfo(errorCode)
            Toast.makeText(context, translations.value[errorCode], Toast.LENGTH_SHORT).show()
            stateTracker.requestDeactivation()
        }

    }


}

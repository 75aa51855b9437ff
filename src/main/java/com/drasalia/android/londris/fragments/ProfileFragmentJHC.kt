/*
 * Shows the signed-in user's profile in an editable form and posts changes back. Attaching starts
 * two independent requests: the profile response fills the form and stores the user's location id
 * in preferences, and the locations response loads the spinner adapter and selects the stored id.
 * Which response arrives first matters, because the spinner reads the stored id only when the
 * locations arrive. Submitting checks that the two password fields match, builds a `User` from the
 * form and posts it. A successful post and an error response both reload the profile, so the form
 * ends up showing what the server holds.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LocationSpinnerAdapter
import com.drasalia.android.londris.custom_views.ValidatableInput
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.logError
import org.json.JSONArray

class ProfileFragmentJHC : BaseFragment() {

    /**
     * Lazy because `requireContext()` throws before the fragment is attached. The first use
     * happens in a response listener or in a click, both after attach.
     */
    private val locationsAdapter: LocationSpinnerAdapter by lazy {
        LocationSpinnerAdapter(requireContext())
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Requests start here, before the view exists. If a profile or locations response arrives
     * while `view` is null, `bindView` and `bindSpinner` return and that data is not shown.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Activation covers only the initial profile load. `GetProfileListener.onResponse`
        // releases it; the locations request has no activation of its own.
        stateTracker.requestActivation()
        requestProfileInformation()

        webService.getLocations(GetLocationsResponseListener())
    }

    private fun bindView(user: User) {
        val rootView = view ?: return

        val firstNameInput = ValidatableInput(rootView.findViewById(R.id.input_first_name))
        val lastNameInput = ValidatableInput(rootView.findViewById(R.id.input_last_name))
        val emailInput = ValidatableInput(rootView.findViewById(R.id.input_email))
        val phoneInput: EditText = rootView.findViewById(R.id.input_phone)
        val locationSpinner: Spinner = rootView.findViewById(R.id.spinner_select_location)
        val passwordInput = ValidatableInput(rootView.findViewById(R.id.input_password))
        val passwordRepeatInput = ValidatableInput(rootView.findViewById(R.id.input_password_repeat))
        val newsletterCheckbox: CheckBox = rootView.findViewById(R.id.checkbox_newsletter)


        // For these two build flavors, the business details and promotions sections are removed
        // from the layout with `GONE`, not just made invisible.
        if (BuildConfig.FLAVOR == "washstation21" || BuildConfig.FLAVOR == "jhc") {

            val businessDetails : View = rootView.findViewById(R.id.f_profile_rl_business_details)
            val subscribePromotions : View = rootView.findViewById(R.id.f_profile_rl_subscribe_promotions)

            businessDetails.visibility=View.GONE
            subscribePromotions.visibility=View.GONE
        }

        firstNameInput.setHint(
                translations.value.get("first_name"))

        lastNameInput.setHint(
                translations.value.get("last_name"))

        emailInput.setHint(
                translations.value.get("email"))

        // The phone hint is wrapped in `<small>` markup, so it renders smaller than the
        // plain-string hints of the other fields.
        phoneInput.setHint(
                Html.fromHtml("<small>${translations.value.get("phone_number")}</small>",
                        Html.FROM_HTML_MODE_COMPACT))

        passwordInput.setHint(
                translations.value.get("password"))

        passwordRepeatInput.setHint(
                translations.value.get("repeat_password"))

        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        passwordInput.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwordRepeatInput.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD)

        val button = rootView.findViewById<View>(R.id.button_submit)
        // The listener reads the fields only on click, so it always sends their current contents,
        // not the values bound below.
        button.setOnClickListener {
            val password = passwordInput.getText()
            val passwordRepeat = passwordRepeatInput.getText()
            // Equal values pass, including two empty fields. In that case the empty strings go
            // into the posted `User`.
            if (password != passwordRepeat) {
                context?.also {
                    ToastHelper.show(it, translations.value.get("error_passwords_must_match"))
                }
                return@setOnClickListener
            }
            // The location comes from the adapter at the spinner's current position, so it depends
            // on `bindSpinner` having attached the same adapter.
            val selectedLocation = locationsAdapter.getItem(locationSpinner.selectedItemPosition)
            // Arguments are positional. The `false` flags and the four empty strings fill
            // constructor slots that this form does not edit.
            val updatedUser = User(
                    emailInput.getText(),
                    firstNameInput.getText(),
                    lastNameInput.getText(),
                    phoneInput.text.toString(),
                    passwordInput.getText(),
                    passwordRepeatInput.getText(),
                    false,
                    "", "", "", "",
                    newsletterCheckbox.isChecked,
                    false,
                    selectedLocation.id)

            submitProfileInformation(updatedUser)
        }

        // Only the name, email, phone and newsletter values are pre-filled. The password fields
        // stay as they are, so a reload does not echo a password back.
        firstNameInput.setText(user.firstName)
        lastNameInput.setText(user.lastName)
        emailInput.setText(user.email)
        phoneInput.setText(user.phone)
        newsletterCheckbox.isChecked = user.newsletter

    }

    fun bindSpinner() {
        val rootView = view ?: return
        val locationSpinner: Spinner = rootView.findViewById(R.id.spinner_select_location)
        locationSpinner.adapter = locationsAdapter

        // if we have a saved location, use it as the current selection
        val savedLocationId = mainApplication.userPreferences.getDefaultLocationId()
        // With no saved id, the spinner keeps its default position and its hint background.
        savedLocationId?.also {
            val position = locationsAdapter.getPositionById(it)
            locationSpinner.setSelection(position)

            // alter the background to indicate a select state (contrarily to the hint state)
            locationSpinner.setBackgroundResource(R.drawable.spinner_default)
        }
    }

    /**
     * Activation is released either by the failure branch in `PostProfileListener` or by the
     * profile reload that follows a success or an error.
     */
    private fun submitProfileInformation(updatedUser: User) {
        stateTracker.requestActivation()

        val responseListener = PostProfileListener(mainApplication)
        webService.postProfileData(updatedUser, responseListener)
    }

    private fun requestProfileInformation() {
        val responseListener = GetProfileListener(mainApplication)
        webService.getProfileData(responseListener)
    }

    /**
     * On a restart, the same GET is sent again with a new listener.
     */
    inner class GetProfileListener(mainApplication: MainApplication)
        : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            requestProfileInformation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            bindView(ResponseParser.parseUser(response))

            // The response is parsed a second time to read `locationId`. That id is stored, but
            // `bindSpinner` is not called again, so the spinner keeps the selection it already
            // has.
            val locationId = ResponseParser.parseUser(response).locationId
            mainApplication.userPreferences.setDefaultLocationId(locationId)

            stateTracker.requestDeactivation()
        }
    }

    inner class GetLocationsResponseListener
        : ResponseListener<JSONArray> {

        // The items are replaced before `bindSpinner` runs, so `getPositionById` looks the saved
        // id up in the new list.
        override fun onResponse(response: JSONArray) {
            locationsAdapter.items = (
                    ResponseParser.parseLocations(response))

            bindSpinner()
        }

        // The toast appears only while the fragment has a context; the error is logged in every
        // case.
        override fun onErrorResponse(error: VolleyError) {
            val errorMessage = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            logError("GET locations response error: $errorMessage")
        }
    }

    inner class PostProfileListener(mainApplication: MainApplication)
        : AuthRequestResponseListener(mainApplication) {

        /**
         * A restart re-clicks submit, which reads and validates the form again. Nothing happens if
         * the view is gone.
         */
        override fun onRestartRequest() {
            val rootView = view
            val button = rootView?.findViewById<View>(R.id.button_submit)
            button?.performClick()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // On success, activation stays on until the reload's `GetProfileListener` releases it.
            // Otherwise it is released here.
            when (ResponseParser.parseSuccess(response)) {
                true -> {
                    context?.also {
                        ToastHelper.show(it, translations.value.get("fragment_profile_successfully_updated"))
                    }
                    // reload all fields to make sure we display the correct value on the form
                    requestProfileInformation()
                }
                else -> {
                    context?.also {
                        ToastHelper.show(it, translations.value.get("error_update_profile"))
                    }
                    stateTracker.requestDeactivation()
                }
            }
        }

        /**
         * The form is reloaded after the base listener has handled the error.
         */
        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            // reload all fields to make sure we display the correct value on the form
            requestProfileInformation()
        }
    }
}

/*
 * Loads the signed-in user's profile from the web service, fills an editable form with it, and
 * posts the edited form back. Control starts in onAttach, which requests the profile.
 * GetProfileListener binds the returned User into the form and records its default location.
 * Unless the literal checks exclude it, it then fetches locations, and their listener fills the
 * spinner and selects that default. Submitting builds a new User from the fields and posts it
 * through PostProfileListener, which reloads the profile afterwards. stateTracker activations are
 * raised before requests and lowered in the listeners that finish them.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.VolleyError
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

/**
 * Keeps the last default location id and one shared spinner adapter, so locations arriving after
 * the profile can still be matched to that id.
 */
class ProfileFragment : BaseFragment() {

    // this might be null in case of error or any other unforeseen event
    private var defaultLocationId: Long? = null
    /**
     * Lazy, so requireContext runs on first use in the locations response, while the fragment is
     * attached; touching it before onAttach would throw.
     */
    private val locationsAdapter by lazy { LocationSpinnerAdapter(requireContext()) }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the parent itself.
        return inflater.inflate(R.layout.fragment_profile, parent, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Raised here and lowered in GetProfileListener.onResponse once the profile has been
        // bound.
        stateTracker.requestActivation()

        // The request starts at attach, before onCreateView. If the response arrives before the
        // view exists, bindView returns without binding, but defaultLocationId and the preferences
        // are still updated.
        requestProfileInformation()
    }

    /**
     * Rebuilds the form wiring on every profile response: wraps each field, sets input types and
     * hints, attaches listeners, then writes the user's values. setOnClickListener and
     * setOnCheckedChangeListener replace earlier listeners, so repeated reloads leave one handler
     * per view.
     */
    private fun bindView(user: User) {
        val view = view ?: return
        val inputFirstName = ValidatableInput(view.findViewById<View>(R.id.input_first_name))
        val inputLastName = ValidatableInput(view.findViewById<View>(R.id.input_last_name))
        val inputEmail = ValidatableInput(view.findViewById<View>(R.id.input_email))
        val phoneInput = view.findViewById<EditText>(R.id.input_phone)
        val isCompanyCheckbox = view.findViewById<CheckBox>(R.id.checkbox_company)
        val inputCompanyName = ValidatableInput(view.findViewById<View>(R.id.input_company_name))
        val inputCompanyCode = ValidatableInput(view.findViewById<View>(R.id.input_company_code))
        val inputCompanyAddress = ValidatableInput(view.findViewById<View>(R.id.input_address))
        val inputVATCode = ValidatableInput(view.findViewById<View>(R.id.input_vat_code))
        val passwordInput = ValidatableInput(view.findViewById<View>(R.id.input_password))
        val passwordRepeatInput =
            ValidatableInput(view.findViewById<View>(R.id.input_password_repeat))
        val newsletterCheckbox = view.findViewById<CheckBox>(R.id.checkbox_newsletter)
        val pushNotificationsCheckbox =
            view.findViewById<CheckBox>(R.id.checkbox_push_notifications)

        // When the first literal equals either listed name, the business-details and promotions
        // rows are removed from the layout.
        if ("swuk" == "washstation21"
            || "swuk" == "jhc") {
            view.findViewById<View>(R.id.f_profile_rl_business_details).visibility = View.GONE
            view.findViewById<View>(R.id.f_profile_rl_subscribe_promotions).visibility=View.GONE
        }
        // For the three listed names the spinner stays null, so submit sends no location id;
        // otherwise the layout's spinner is used.
        val locationSpinner =
            if ("swuk" == "londris"
                || "swuk" == "laundromat"
                || "swuk" == "washin"
            ) {
                null
            } else {
                view.findViewById<Spinner>(R.id.spinner_select_location)
            }
        inputEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        phoneInput.inputType = InputType.TYPE_CLASS_PHONE
        inputCompanyCode.setInputType(InputType.TYPE_CLASS_NUMBER)
        inputCompanyAddress.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS)
        passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
        passwordRepeatInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // set hints for input fields
        inputFirstName.setHint(translations.value.get("first_name"))
        inputLastName.setHint(translations.value.get("last_name"))
        inputEmail.setHint(translations.value.get("email"))
        // The phone field is a plain EditText, so its hint is built from HTML and the small tag
        // shrinks the text; the other hints go through ValidatableInput.setHint.
        phoneInput.setHint(
            Html.fromHtml(
                "<small>" + translations.value.get(
                    "phone_number"
                ) + "</small>",
                Html.FROM_HTML_MODE_COMPACT
            )
        )
        passwordInput.setHint(translations.value.get("password"))
        passwordRepeatInput.setHint(translations.value.get("repeat_password"))
        inputCompanyName.setHint(translations.value.get("company_name"))
        inputCompanyCode.setHint(translations.value.get("company_code"))
        inputCompanyAddress.setHint(translations.value.get("address"))
        inputVATCode.setHint(translations.value.get("vat_code"))

        // Unchecking uses GONE, so the company details take no space in the layout.
        isCompanyCheckbox.setOnCheckedChangeListener { _, isChecked ->
            view.findViewById<View>(R.id.company_details_container).visibility = (if (isChecked) View.VISIBLE else View.GONE)
        }

        // For "sq" the submit button background is tinted by multiplying it with the buttons
        // color.
        if ("swuk" == "sq") {
            view.findViewById<View>(R.id.button_submit).background.setColorFilter(
                resources.getColor(R.color.buttons),
                PorterDuff.Mode.MULTIPLY
            )
        }

        view.findViewById<View>(R.id.button_submit).setOnClickListener {
            // Mismatched passwords, e.g. "abc1" and "abc2", only show a toast; nothing is posted
            // and no activation is raised.
            if (passwordInput.text != passwordRepeatInput.text) {
                context?.let {
                    ToastHelper.show(
                        it,
                        translations.value.get("error_passwords_must_match")
                    )
                }
            } else {
                // Arguments are positional and must follow the User constructor's order. The phone
                // value comes from an EditText, so its Editable is converted with toString.
                val profileModel = User(
                    inputEmail.text,
                    inputFirstName.text,
                    inputLastName.text,
                    phoneInput.text.toString(),
                    passwordInput.text,
                    passwordRepeatInput.text,
                    isCompanyCheckbox.isChecked,
                    inputCompanyName.text,
                    inputCompanyCode.text,
                    inputCompanyAddress.text,
                    inputVATCode.text,
                    newsletterCheckbox.isChecked,
                    pushNotificationsCheckbox.isChecked,
                    // take null when spinner is gone or null
                    if (locationSpinner == null) {
                        // Otherwise the selected row's id is sent, e.g. a selected location with
                        // id 12 is sent as 12.
                        null
                    } else {
                        // Spinner reports AdapterView.INVALID_ROW_ID when nothing is selected: sent
                        // as null.
                        locationSpinner.selectedItemId.takeIf { it != AdapterView.INVALID_ROW_ID }
                    }
                )
                submitProfileInformation(profileModel)
            }
        }

        // Values are written after the listeners are attached. Restoring isCompany true on an
        // unchecked box therefore fires the checkbox listener and shows the company container.
        inputFirstName.setText(user.firstName)
        inputLastName.setText(user.lastName)
        inputEmail.setText(user.email)
        phoneInput.setText(user.phone)
        inputCompanyName.setText(user.companyName)
        inputCompanyCode.setText(user.companyCode)
        inputCompanyAddress.setText(user.address)
        inputVATCode.setText(user.vat)
        isCompanyCheckbox.isChecked = user.isCompany
        newsletterCheckbox.isChecked = user.newsletter
        pushNotificationsCheckbox.isChecked = user.notifications
    }

    /**
     * Relies on defaultLocationId being set before it runs. GetProfileListener assigns it before
     * requesting locations, so the locations response can select it.
     */
    fun bindSpinner() {
        view ?: return

        val spinner = view!!.findViewById<Spinner>(R.id.spinner_select_location)
        spinner?.adapter = locationsAdapter

        // With no default location, the spinner keeps whatever selection the adapter starts with.
        if (defaultLocationId != null && spinner != null) {
            spinner.setSelection(locationsAdapter.getPositionById(defaultLocationId!!))
        }
    }

    private fun submitProfileInformation(user: User) {
        // Lowered by PostProfileListener on a false result, or by the profile reload it triggers
        // otherwise.
        stateTracker.requestActivation()

        val listener = PostProfileListener(mainApplication)
        webService.postProfileData(user, listener)
    }

    private fun requestProfileInformation() {
        val listener = GetProfileListener(mainApplication)
        webService.getProfileData(listener)
    }

    inner class PostProfileListener(mainApplication: MainApplication) :
        AuthRequestResponseListener(mainApplication) {
        /**
         * Repeats the submit by clicking the button, which reruns the click handler. The fields
         * are read again and the password check runs before reposting.
         */
        override fun onRestartRequest() {
            view?.findViewById<View>(R.id.button_submit)?.performClick()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // check for 'success'
            when (ResponseParser.parseSuccess(response)) {
                // On success the profile is fetched again so the form shows the stored values;
                // that reload's listener lowers the activation.
                true -> {
                    context?.let {
                        ToastHelper.show(
                            it,
                            translations.value.get("fragment_profile_successfully_updated")
                        )
                    }
                    requestProfileInformation()
                }
                false -> {
                    context?.let {
                        ToastHelper.show(
                            it,
                            translations.value.get("error_update_profile")
                        )
                    }
                    // Only this branch lowers the activation directly, because no follow-up
                    // request is started.
                    stateTracker.requestDeactivation()
                }
            }
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            // After an error the form is reloaded from the server, which replaces any unsaved
            // edits in the fields.
            requestProfileInformation()
        }
    }

    inner class GetProfileListener(mainApplication: MainApplication) :
        AuthRequestResponseListener(mainApplication) {
        /**
         * The restart reissues the GET with a new listener instance.
         */
        override fun onRestartRequest() {
            requestProfileInformation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            // build user profile from response
            val user = ResponseParser.parseUser(response)
            // Binding happens before defaultLocationId is stored; the later spinner selection
            // reads the field, not the bound view.
            bindView(user)

            // set default location id or null if not existing
            defaultLocationId = user.locationId
            stateTracker.requestDeactivation()

            // Store new values to referencing preference items
            mainApplication.userPreferences.setDefaultLocationId(user.locationId)
            // The same id goes to both user and session preferences, and the wallet balance is
            // refreshed from the same response.
            mainApplication.sessionPreferences.setDefaultLocationID(user.locationId)
            mainApplication.userPreferences.setWalletBalance(user.walletBalance)

            if (("swuk" == "londris"
                        || "swuk" == "laundromat"
                        || "swuk" == "washin")
            ) {
                //NO LOCATION SPINNER
            } else {
                // Get locations
                stateTracker.requestActivation()
                // Activation is raised again for this request and lowered by
                // GetLocationsResponseListener in both its branches.
                webService.getLocations(GetLocationsResponseListener())
            }
        }
    }

    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {
        override fun onResponse(response: JSONArray) {
            // Items are replaced before bindSpinner, so the position lookup for the default id
            // runs against the new list.
            locationsAdapter.items = ResponseParser.parseLocations(response)
            bindSpinner()
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError?) {
            // Shows a short toast only while a context is available, always logs the message, and
            // lowers the activation so a failure does not leave it raised.
            val errorMessage = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            logError(
                "GET locations response error: $errorMessage"
            )
            stateTracker.requestDeactivation()
        }
    }

}

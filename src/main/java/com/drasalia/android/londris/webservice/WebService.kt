/*
 * Builds each backend request from a path appended to the base URL and hands it to the shared
 * Volley queue. The public methods go through get or post, which wrap a RequestBuilder and pass it
 * to send. send adds session headers read from sessionPreferences, adds the access token for
 * authorised calls, then tags the request and queues it. POST bodies are form pairs wrapped in
 * PostValues, and query URL-encodes GET parameter values. Responses and errors reach the caller's
 * ResponseListener, which serves as both Volley listeners, so nothing is parsed here.
 */
package com.drasalia.android.londris.webservice

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.webservice.modifiers.PostValues
import com.drasalia.android.londris.webservice.modifiers.SessionHeaders
import com.drasalia.android.londris.webservice.modifiers.TokenAuthorization
import org.json.JSONArray
import java.net.URLEncoder

/**
 * Every call to the laundry backend. The base URL is the web_service_base_url setting; all
 * instances made by tagged() share one request queue and tag their requests for cancelAll.
 */
class WebService private constructor(
    private val context: Context,
    private val requestQueue: RequestQueue,
    private val tag: Any?
) {

    /**
     * The public constructor creates a new Volley queue with no tag. Every copy made by tagged
     * reuses this queue.
     */
    constructor(context: Context) : this(context, Volley.newRequestQueue(context), null)

    private val baseUrl = context.getString(R.string.web_service_base_url)

    /**
     * A getter, not a stored value, so each request reads the session preferences as they are when
     * it is sent, for example a token saved after a refresh.
     */
    private val sessionPreferences
        get() = MainApplication.getInstance().sessionPreferences

    /**
     * The same service whose requests carry the tag, so cancelAll(tag) drops them.
     */
    fun tagged(tag: Any) = WebService(context, requestQueue, tag)

    /**
     * Cancels every queued or running request carrying this tag, whichever instance sent it,
     * because the queue is shared.
     */
    fun cancelAll(tag: Any) = requestQueue.cancelAll(tag)

    // Start, log in and account

    fun getDeprecated(listener: ResponseListener<String>) =
        get("app/deprecated" + query("version" to BuildConfig.VERSION_CODE.toString(),
                                     "appId" to BuildConfig.APPLICATION_ID), listener, false)

    fun getTranslations(listener: ResponseListener<String>) = get("translations", listener, false)

    /**
     * login and refreshToken use the password and refresh_token grants on one endpoint. Both are
     * unauthorised, since they are what obtain the token.
     */
    fun login(emailOrPhone: String, password: String, listener: ResponseListener<String>) =
        post("oauth/token", listener, false,
             "grant_type" to "password", "username" to emailOrPhone, "password" to password)

    /**
     * The stored refresh token is read when the call is made.
     */
    fun refreshToken(listener: ResponseListener<String>) =
        post("oauth/token", listener, false,
             "grant_type" to "refresh_token", "refresh_token" to sessionPreferences.getRefreshToken())

    /**
     * Hands the push-message token, as FirebaseMessagingService stored it, to the server.
     */
    fun token(listener: ResponseListener<String>) =
        post("users/me/push-token", listener, true, "token" to
             (context.getSharedPreferences("_", Context.MODE_PRIVATE).getString("fb", "") ?: ""))

    /**
     * The response holds the confirmation_token that sendSMSConfirmationCode sends back.
     */
    fun register(firstName: String, lastName: String, email: String, phone: String, password: String,
                 listener: ResponseListener<String>) =
        post("users", listener, false, "firstName" to firstName, "lastName" to lastName,
             "email" to email, "phone" to phone, "password" to password)

    /**
     * Takes the confirmation token from register's response, which RegistrationFragment stores.
     */
    fun sendSMSConfirmationCode(code: String, confirmationToken: String, listener: ResponseListener<String>) =
        post("users/confirm", listener, false, "code" to code, "confirmation_token" to confirmationToken)

    fun forgotPassword(email: String, listener: ResponseListener<String>) =
        post("users/password-reset", listener, false, "email" to email)

    fun getProfileData(listener: ResponseListener<String>) = get("users/me", listener)

    /**
     * Booleans are sent as "true" or "false", and a null locationId is sent as an empty value.
     */
    fun postProfileData(user: User, listener: ResponseListener<String>) =
        post("users/me", listener, true,
             "email" to user.email, "firstName" to user.firstName, "lastName" to user.lastName,
             "phone" to user.phone, "password" to user.password, "repeatPassword" to user.repeatPassword,
             "isCompany" to user.isCompany.toString(), "companyName" to user.companyName,
             "companyCode" to user.companyCode, "address" to user.address, "vat" to user.vat,
             "newsletter" to user.newsletter.toString(), "notifications" to user.notifications.toString(),
             "locationId" to (user.locationId?.toString() ?: ""))

    // Locations and sessions

    fun getLocations(listener: ResponseListener<JSONArray>) {
        // Unlike the other calls, this JsonArrayRequest skips send, so it carries no session
        // headers or token. It still carries this instance's tag.
        val request = JsonArrayRequest(baseUrl + "locations", listener, listener)
        request.setTag(tag)
        requestQueue.add(request)
    }

    fun getLocationConfiguration(listener: ResponseListener<String>) = get("location/configuration", listener)

    fun getLastOrderLocation(listener: ResponseListener<String>) = get("orders/last-location", listener)

    /**
     * An authorised POST with no body values.
     */
    fun postNewSession(listener: ResponseListener<String>) = post("sessions", listener, true)

    // Machines, programs, add-ons and the cart

    fun getMachines(orderType: OrderType, listener: ResponseListener<String>) =
        get("machines" + query("type" to orderType.remoteValue.toString()), listener)

    fun getDetergents(listener: ResponseListener<String>) = get("detergents", listener)

    /**
     * Reads the same detergents path as getDetergents.
     */
    fun getAddons(listener: ResponseListener<String>) = get("detergents", listener)

    fun postSelectedMachine(machineId: Long, listener: ResponseListener<String>) =
        post("cart/machines", listener, true, "machineId" to machineId.toString())

    /**
     * The machine id goes into the query string, so each machine gets its own program list.
     */
    fun getPrograms(machineId: Long, listener: ResponseListener<String>) =
        get("programs" + query("machineId" to machineId.toString()), listener)

    fun postSelectedProgram(machineId: Long, programId: Long, listener: ResponseListener<String>) =
        post("cart/programs", listener, true,
             "machineId" to machineId.toString(), "programId" to programId.toString())

    /**
     * The add-on's id is posted under the name detergentId.
     */
    fun postSelectedAddon(addonId: Long, amount: Int, listener: ResponseListener<String>) =
        post("cart/detergents", listener, true,
             "detergentId" to addonId.toString(), "amount" to amount.toString())

    fun getCart(listener: ResponseListener<String>) = get("cart", listener)

    /**
     * An authorised POST with no body values.
     */
    fun startMachines(listener: ResponseListener<String>) = post("cart/start", listener, true)

    fun getOrders(listener: ResponseListener<String>) = get("orders", listener)

    fun getOrderHistory(listener: ResponseListener<String>) = get("orders/history", listener)

    // Reservations

    fun bookMachine(machineId: Long, listener: ResponseListener<String>) =
        post("bookings", listener, true, "machineId" to machineId.toString())

    fun getBookings(listener: ResponseListener<String>) = get("bookings", listener)

    fun getUserBookingsForLocation(locationId: Long, listener: ResponseListener<String>) =
        get("bookings" + query("locationId" to locationId.toString()), listener)

    fun getListOfExtendedBookings(from: String, to: String, listener: ResponseListener<String>) =
        get("extended-bookings" + query("from" to from, "to" to to), listener)

    /**
     * The ids are comma-joined and then URL-encoded. For example, [4, 7] with a null date gives
     * "?machineIds=4%2C7&date=".
     */
    fun getBookingHoursWithUserSpecifiedDetails(machineIds: Collection<Long>, date: String?,
                                                listener: ResponseListener<String>) =
        get("extended-bookings/hours" + query("machineIds" to machineIds.joinToString(","),
                                              "date" to (date ?: "")), listener)

    fun makeExtendedBooking(machineId: Long, date: String, hour: String, listener: ResponseListener<String>) =
        post("extended-bookings", listener, true,
             "machineId" to machineId.toString(), "date" to date, "hour" to hour)

    // Washcoins

    fun getCoinPackages(listener: ResponseListener<String>) = get("coin-packages", listener)

    fun getCoinPackagePaymentTypes(listener: ResponseListener<String>) = get("payment-types", listener)

    /**
     * Posts the package's id and the chosen payment type id.
     */
    fun postCheckoutCoinPackage(coinPackage: CoinPackage, paymentType: String, listener: ResponseListener<String>) =
        post("coin-packages/checkout", listener, true,
             "coinPackageId" to coinPackage.id.toString(), "paymentType" to paymentType)

    /**
     * Asks for the status of the stored payment; the request carries the given tag.
     */
    fun getPayzeeStatus(tag: Any, listener: ResponseListener<String>) =
        send(RequestBuilder(Request.Method.GET, baseUrl + "payments/" + sessionPreferences.getPaymentId(),
                            listener), true, tag)

    // Information

    fun getFAQ(listener: ResponseListener<String>) = get("faq", listener, false)

    /**
     * FAQ and terms are sent unauthorised, so they need no access token.
     */
    fun getTermsConditions(listener: ResponseListener<String>) = get("terms", listener, false)

    fun postTicket(text: String, listener: ResponseListener<String>) =
        post("tickets", listener, true, "text" to text)

    /**
     * GETs are authorised by default; only calls that pass false go without the token.
     */
    private fun get(path: String, listener: ResponseListener<String>, authorised: Boolean = true) =
        send(RequestBuilder(Request.Method.GET, baseUrl + path, listener), authorised)

    /**
     * post has no default for authorised, so each caller states it.
     */
    private fun post(path: String, listener: ResponseListener<String>, authorised: Boolean,
                     vararg values: Pair<String, String>) =
        send(RequestBuilder(Request.Method.POST, baseUrl + path, listener).with(PostValues(*values)), authorised)

    /**
     * Every call names its language, location and session; authorised calls add the access token.
     */
    private fun send(request: RequestBuilder, authorised: Boolean, tag: Any? = this.tag) {
        // Session headers are added to every request sent here, authorised or not, with their
        // values read when the request is sent.
        sessionPreferences.let {
            request.with(SessionHeaders(it.getLocale(), it.getLocationID(), it.getSessionID()))
            // The access token is used as stored.
            if (authorised) request.with(TokenAuthorization(it.getAccessToken()))
        }
        request.setTag(tag)
        // Adding starts the request asynchronously, and Volley calls the listener later on the
        // main thread.
        requestQueue.add(request)
    }

    /**
     * Keys are used as given and values are URL-encoded as UTF-8, so a space becomes "+". For
     * example, ("type" to "1") gives "?type=1".
     */
    private fun query(vararg values: Pair<String, String>) =
        values.joinToString("&", "?") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
}

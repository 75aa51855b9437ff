/*
 * Shows the home screen for a chosen laundry location and shows or hides its buy, book and wallet
 * buttons based on that location's machines and configuration. onAttach fetches the location list,
 * and its response fills the spinner adapter and binds the spinner. Binding restores a saved
 * location ID, or picks the location nearest the device, or falls back to the server's last order
 * location. Picking an item stores it in session preferences and posts a new session, whose
 * response refetches the configuration and machine lists. Most requests are preceded by
 * stateTracker.requestActivation, and their callbacks end with requestDeactivation; washersCount
 * and locationConfiguration are shared by two responses and checked together.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.Toast
import com.android.volley.VolleyError
import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.HomeActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.OrderActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.LocationSpinnerAdapter
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.listeners.HomeItemClickListener
import com.drasalia.android.londris.listeners.PermissionGrantedListener
import com.drasalia.android.londris.listeners.ResponseListener
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.models.LocationConfiguration
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.DeviceLocationManager
import com.drasalia.android.londris.util.LocationHelper
import com.drasalia.android.londris.util.logError
import com.drasalia.android.londris.util.logInfo
import org.json.JSONArray
import org.json.JSONObject

class HomeFragmentWithLocations : BaseFragment(), DeviceLocationManager.LocationChangeListener, AdapterView.OnItemSelectedListener,
        PermissionGrantedListener {

    /**
     * The host context must implement HomeItemClickListener; the cast runs lazily on the first
     * click, so a host that doesn't would fail there with ClassCastException.
     */
    private val itemClickListener: HomeItemClickListener by lazy { context as HomeItemClickListener }

    /**
     * Passing this registers the fragment for onDeviceLocationChanged callbacks.
     */
    private val deviceLocationClient: DeviceLocationManager by lazy { DeviceLocationManager(requireContext(), this) }

    private val locationsAdapter: LocationSpinnerAdapter by lazy { LocationSpinnerAdapter(this.requireContext()) }

    /**
     * Set only by selectClosestLocation; the last-order callbacks apply their own selection only
     * while this is still null.
     */
    private var closestLocation: LaundryLocation? = null

    /**
     * -1 means the washer list hasn't arrived since the last reset; 0 or more is the washer count
     * from the latest response.
     */
    private var washersCount = -1

    /**
     * Null until the configuration response arrives; reset together with washersCount so the gate
     * never mixes old and new data.
     */
    private var locationConfiguration: LocationConfiguration? = null

    /**
     * Loads the location list once per attach; GetLocationsResponseListener binds the spinner and
     * deactivates the tracker.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        stateTracker.requestActivation()
        mainApplication.sessionPreferences.resetLocation()
        webService.getLocations(GetLocationsResponseListener())
    }

    /**
     * Location updates run only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        deviceLocationClient.connect()
    }

    /**
     * Both values are reset before the requests go out, so checkLocationConfiguration waits for
     * fresh answers to both.
     */
    override fun onResume() {
        super.onResume()
        washersCount = -1
        locationConfiguration = null
        requestBookings()
        requestLocationConfiguration()
        requestWashers()
    }

    override fun onStop() {
        super.onStop()
        deviceLocationClient.disconnect()
    }

    /**
     * Connects again once permission is granted, even if onStart already called connect.
     */
    override fun onLocationPermissionGranted() {
        deviceLocationClient.connect()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, parent, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setup listeners
        view.findViewById<View>(R.id.button_laundry_details).setOnClickListener {
            context?.let {
                val extras = mapOf(Pair(HomeActivity.EXTRAS_KEY_ORDER_TYPE, OrderType.BUY_BOOKED_MACHINE))
                val intent = Intent(it, OrderActivity::class.java)
                intent.addExtras(extras)
                it.startActivity(intent)
            }
        }

        // This click listener is replaced on book_washer by checkLocationConfiguration, which
        // passes the reservation flags.
        view.findViewById<View>(R.id.buy_washer).setOnClickListener { itemClickListener.onBuyWasherClicked() }

        view.findViewById<View>(R.id.buy_dryer).setOnClickListener { itemClickListener.onBuyDryerClicked() }

        view.findViewById<View>(R.id.buy_addons).setOnClickListener { itemClickListener.onBuyAddonsClicked() }

        view.findViewById<View>(R.id.buy_locker).setOnClickListener { itemClickListener.onBuyLockersClicked() }

        view.findViewById<View>(R.id.book_washer).setOnClickListener { itemClickListener.onBookWasherClicked() }

        view.findViewById<View>(R.id.buy_washcoins).setOnClickListener{itemClickListener.onBuyCoinPackageClicked()}

    }

    /**
     * Returns early while the view doesn't exist yet. It is called after the locations arrive and
     * on device location changes. A saved ID is selected directly with the default background;
     * otherwise the closest-location path runs. The item listener is set last, and its
     * onItemSelected stores the choice and starts a new session.
     */
    fun bindSpinner() {
        view ?: return
        val spinner = view!!.findViewById<Spinner>(R.id.spinner_select_location)
        spinner.adapter = locationsAdapter
        val locationID = mainApplication.sessionPreferences.getLocationID()
        logInfo("saved location = $locationID")
        if (locationID == null) {
            selectClosestLocation(spinner)
        } else {
            spinner.setSelection(locationsAdapter.getPositionById(locationID.toLong()))
            spinner.setBackgroundResource(R.drawable.spinner_default)
        }
        spinner.onItemSelectedListener = this
    }

    /**
     * The spinner_location background marks a selection made by proximity. With no result, the
     * last order location is requested instead, and closestLocation stays null so that response
     * can apply.
     */
    private fun selectClosestLocation(spinner: Spinner) {
        closestLocation = findClosestLocation()
        logInfo("selectClosestLocation closestLocation = $closestLocation")
        if (closestLocation != null) {
            logInfo("selectClosestLocation setSelection position = ${locationsAdapter.getPositionById(closestLocation!!.id)}")
            spinner.setSelection(locationsAdapter.getPositionById(closestLocation!!.id))
            spinner.setBackgroundResource(R.drawable.spinner_location)
        } else {
            stateTracker.requestActivation()
            webService.getLastOrderLocation(GetLastOrderLocationResponseListener(spinner))
        }
    }

    fun showPendingOrders() {
        view ?: return
        view!!.findViewById<View>(R.id.button_laundry_details).visibility = View.VISIBLE
    }

    /**
     * Ignores selections while no locations are loaded. Otherwise it saves the item's ID and name
     * and posts a new session.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (locationsAdapter.isEmpty) {
            return
        }
        val sessionPreferences = mainApplication.sessionPreferences
        sessionPreferences.setLocationID(locationsAdapter.getItem(position).id)
        sessionPreferences.setLocationName(locationsAdapter.getItem(position).name)
        stateTracker.requestActivation()
        val listener = PostNewSessionResponseListener(mainApplication)
        webService.postNewSession(listener)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        throw UnsupportedOperationException("not implemented")
    }

    /**
     * Returns null when the device has no last known location or the adapter is empty; otherwise
     * LocationHelper chooses among the adapter's items.
     */
    private fun findClosestLocation(): LaundryLocation? {
        val deviceLocation = deviceLocationClient.lastLocation
        val laundryLocations = locationsAdapter.items
        logInfo("Device location: $deviceLocation")
        return if (deviceLocation != null && !laundryLocations.isEmpty()) {
            LocationHelper.findClosestLaundryLocation(deviceLocation, laundryLocations)
        } else {
            null
        }
    }

    /**
     * Both lists share one listener type, so a non-empty response from either shows the
     * pending-orders button. Nothing here hides it again.
     */
    private fun requestBookings() {
        stateTracker.requestActivation()
        webService.getBookings(GetPendingOrdersResponseListener())
        stateTracker.requestActivation()
        webService.getOrders(GetPendingOrdersResponseListener())
    }

    /**
     * Each listener shows or hides its own button by viewId. Only the WASHER response updates
     * washersCount.
     */
    private fun requestWashers() {
        stateTracker.requestActivation()
        webService.getMachines(OrderType.WASHER, GetWashersResponseListener(R.id.buy_washer, OrderType.WASHER))

        stateTracker.requestActivation()
        webService.getMachines(OrderType.DRYER, GetWashersResponseListener(R.id.buy_dryer, OrderType.DRYER))

        stateTracker.requestActivation()
        webService.getDetergents(GetWashersResponseListener(R.id.buy_addons, OrderType.ADDON))
    }

    private fun requestLocationConfiguration() {
        logInfo("request location configuration")
        stateTracker.requestActivation()
        webService.getLocationConfiguration(GetLocationConfigurationResponseListener())
    }

    /**
     * Clearing the saved ID forces bindSpinner down the closest-location path. It is skipped until
     * the location list has loaded.
     */
    override fun onDeviceLocationChanged() {
        mainApplication.sessionPreferences.setLocationID(null)
        logInfo("device location changed")
        if (!locationsAdapter.isEmpty) {
            bindSpinner()
        }
    }

    /**
     * Runs only after both the washer count and the configuration have arrived, in either order.
     * Example: after onResume the configuration comes first and is skipped; then 3 washers arrive,
     * and book_washer shows if either reservation flag is set. With 0 washers it hides whatever
     * the flags say. Missing flags count as false, and the wallet flag is stored on
     * MainApplication before it is read back.
     */
    fun checkLocationConfiguration() {
        if (washersCount > -1 && locationConfiguration != null) {
            logInfo("checkLocationConfiguration() execute")
            val hasLockers = locationConfiguration?.hasExternalLockers ?: false
            val hasBasicReservation = locationConfiguration?.hasBasicReservation ?: false
            val hasExtendedReservation = locationConfiguration?.hasExtendedReservation ?: false
            val hasWallet = locationConfiguration?.hasWashCoins ?: false
            MainApplication.getInstance().walletEnabled = hasWallet

            if (washersCount > 0) {

                if(hasBasicReservation || hasExtendedReservation)
                view?.findViewById<View>(R.id.book_washer)?.visibility = View.VISIBLE
                else view?.findViewById<View>(R.id.book_washer)?.visibility = View.GONE
            } else {
                view?.findViewById<View>(R.id.book_washer)?.visibility = View.GONE
            }

            if (hasLockers) {
                view?.findViewById<View>(R.id.buy_locker)?.visibility = View.VISIBLE
            } else view?.findViewById<View>(R.id.buy_locker)?.visibility = View.GONE

            view?.findViewById<View>(R.id.book_washer)?.setOnClickListener { itemClickListener.onBookWasherClicked(hasBasicReservation, hasExtendedReservation) }

            if (MainApplication.getInstance().walletEnabled) {
                view?.findViewById<View>(R.id.buy_washcoins)?.visibility = View.VISIBLE
            } else view?.findViewById<View>(R.id.buy_washcoins)?.visibility = View.GONE
            (activity as? BaseDrawerActivity)?.updateToolbarWalletBlock()

        } else {
            logInfo("checkLocationConfiguration() skip")
        }
    }

    /**
     * Used for both the bookings and orders requests. Its onRestartRequest is empty, so a restart
     * doesn't reissue either one.
     */
    inner class GetPendingOrdersResponseListener : AuthRequestResponseListener(mainApplication) {

        override fun onResponse(response: String) {
            super.onResponse(response)
            if (!ResponseParser.parseOrderItems(response).isEmpty()) {
                showPendingOrders()
            }
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            stateTracker.requestDeactivation()
        }

        override fun onRestartRequest() {}
    }

    /**
     * Unlike the other listeners, this one takes a JSONArray and isn't an
     * AuthRequestResponseListener. On error the toast appears only while the fragment still has a
     * context.
     */
    inner class GetLocationsResponseListener : ResponseListener<JSONArray> {
        override fun onResponse(response: JSONArray) {
            logInfo(response.toString())
            val laundryLocations = ResponseParser.parseLocations(response)
            locationsAdapter.items = laundryLocations
            bindSpinner()
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError) {
            val errorMessage = ResponseParser.parseErrorMessage(error)
            context?.let { Toast.makeText(it, errorMessage, Toast.LENGTH_SHORT).show() }
            logError("GET locations response error: $errorMessage")
            stateTracker.requestDeactivation()
        }
    }

    inner class GetWashersResponseListener(private val viewId: Int, private val orderType: OrderType) : AuthRequestResponseListener(mainApplication) {

        /**
         * A restart from any of the three listeners reissues all three machine requests and resets
         * the washer count.
         */
        override fun onRestartRequest() {
            washersCount = -1
            requestWashers()
        }

        override fun onResponse(response: String) {
            logInfo("GET " + orderType.name + ": " + response)
            val orderItems = ResponseParser.parseOrderItems(response)
            // An empty list hides the matching buy button; otherwise the button is shown.
            view?.findViewById<View>(viewId)?.visibility = if (orderItems.size == 0) View.GONE else View.VISIBLE
            if (orderType == OrderType.WASHER) {
                washersCount = orderItems.size
                checkLocationConfiguration()
            }
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            logInfo("Get washers on error response")
            stateTracker.requestDeactivation()
        }
    }

    inner class GetLocationConfigurationResponseListener : AuthRequestResponseListener(mainApplication) {


        /**
         * Clears the configuration so the gate waits for the reissued request.
         */
        override fun onRestartRequest() {
            locationConfiguration = null
            requestLocationConfiguration()
        }

        override fun onResponse(response: String) {
            logInfo("GET location configuration response: $response")
            locationConfiguration = ResponseParser.parseLocationConfiguration(response)
            checkLocationConfiguration()
            stateTracker.requestDeactivation()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            logInfo("Get location configuration on error response")
            stateTracker.requestDeactivation()
        }
    }


    inner class GetLastOrderLocationResponseListener(private val locationsSpinner: Spinner) : AuthRequestResponseListener(mainApplication) {


        /**
         * Running the closest-location step again may resolve by proximity or issue this request
         * anew.
         */
        override fun onRestartRequest() {
            selectClosestLocation(locationsSpinner)
        }

        /**
         * Example: a response of 0 with first item ID 17 becomes 17, which then maps back to
         * position 0. The selection applies only if no proximity pick has happened while the
         * request was pending.
         */
        override fun onResponse(response: String) {
            var lastOrderLocationId = ResponseParser.parseLastOrderLocationId(response)
            logInfo("Last order location ID = " + lastOrderLocationId)
            // An ID of 0 falls back to the first listed location
            if (lastOrderLocationId == 0) {
                lastOrderLocationId = locationsAdapter.getItem(lastOrderLocationId).id.toInt()
            }
            if (closestLocation == null) {
                locationsSpinner.setSelection(locationsAdapter.getPositionById(lastOrderLocationId.toLong()))
            }
            stateTracker.requestDeactivation()
        }

        /**
         * On error, with no proximity pick, position 0 is selected with the default background.
         */
        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            logInfo("GetLastOrderLocationResponseListener: error response")
            if (closestLocation == null) {
                locationsSpinner.setSelection(0)
                locationsSpinner.setBackgroundResource(R.drawable.spinner_default)
            }
            stateTracker.requestDeactivation()
        }
    }


    /**
     * The constructor parameter only feeds the superclass; the body reads the outer fragment's
     * mainApplication. A restart refetches locations without a matching activation call.
     */
    inner class PostNewSessionResponseListener(mainApplication: MainApplication) : AuthRequestResponseListener(mainApplication) {

        override fun onRestartRequest() {
            webService.getLocations(GetLocationsResponseListener())
        }

        /**
         * A missing sessionId is stored as an empty string. Afterwards the configuration and
         * machine lists are refetched, with both gate values reset, but bookings are not.
         */
        override fun onResponse(response: String) {
            super.onResponse(response)
            val jsonResponse = JSONObject(response)
            val sessionId = jsonResponse.optString("sessionId", "")
            val sessionPreferences = mainApplication.sessionPreferences
            sessionPreferences.setSessionID(sessionId)
            stateTracker.requestDeactivation()
            logInfo("New session initiated. Session ID = $sessionId")
            washersCount = -1
            locationConfiguration = null
            requestLocationConfiguration()
            requestWashers()
        }
    }
}

/*
 * Turns the web service's JSON answers into models and error texts. Success bodies are read with
 * JSONObject, and the null-safe getString, getInt and getLong extensions supply a default for each
 * missing field. Every list answer goes through the private parseItems, which finds the array
 * under a key and maps each object with a lambda for its type. The error helpers decode the body
 * of a Volley networkResponse as UTF-8 JSON and pick its "error" object. Most model parsers let
 * JSONException escape on a body that isn't a JSON object, while parseSuccess and the error
 * helpers return fallbacks instead.
 */
package com.drasalia.android.londris.parsers

import android.location.Location
import com.android.volley.VolleyError
import com.drasalia.android.londris.extensions.getInt
import com.drasalia.android.londris.extensions.getLong
import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.extensions.indices
import com.drasalia.android.londris.fragments.OrderHistoryFragment
import com.drasalia.android.londris.fragments.paymenttypes.PaymentType
import com.drasalia.android.londris.models.Addon
import com.drasalia.android.londris.models.BookingHours
import com.drasalia.android.londris.models.Bookings
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.models.FAQItem
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.models.LocationConfiguration
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.models.Program
import com.drasalia.android.londris.models.User
import com.drasalia.android.londris.util.CurrencyDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility to parse the web service's responses.
 *
 * A failed call answers {"success": false, "error": {"code": ..., "message": ...}}, with an
 * "errors" array of messages when input was refused; lists come under "items".
 */
object ResponseParser {

  /**
   * `true` only for a JSON object whose "success" is true.
   */
  fun parseSuccess(response: String): Boolean {
    return try {
      // optBoolean also accepts the string "true", so that counts as success too. A number or any
      // other value reads as false.
      JSONObject(response).optBoolean("success", false)
    } catch (e: JSONException) {
      false
    }
  }

  /**
   * The error code of a failed call, which is also its translation key; "error" when the call got
   * no readable answer.
   */
  fun parseErrorCode(error: VolleyError?): String {
    // For example, a body {"error":{"code":"invalid_login"}} gives "invalid_login". A timeout with
    // no network response, a body that isn't JSON or an empty code all fall back to "error".
    val code = parseError(error)?.getString("code", "") ?: ""
    return if (code.isEmpty()) "error" else code
  }

  /**
   * The error message of a failed call, else the Volley error's own message, else "".
   */
  fun parseErrorMessage(error: VolleyError?): String {
    val message = parseError(error)?.getString("message", "") ?: ""
    // An empty message in the body falls back to the Volley error's own message. When the error is
    // null or has no message, the result is "".
    return if (message.isEmpty()) error?.message ?: "" else message
  }

  /**
   * The refused input's messages, one a line, else the error message.
   */
  fun parseErrors(response: String): String {
    return try {
      val responseJson = JSONObject(response)
      val errors = responseJson.optJSONArray("errors")
      if (errors != null && errors.length() > 0) {
        // For errors ["Email taken", "Phone taken"] this gives "Email taken\nPhone taken".
        errors.indices.joinToString("\n") { errors.getString(it) }
      } else {
        // An empty or missing errors array falls back to error.message, and to "" when there is
        // none.
        responseJson.optJSONObject("error")?.getString("message", "") ?: ""
      }
    } catch (e: JSONException) {
      // A body that isn't JSON is returned as it came, so the caller still has text to show.
      response
    }
  }

  /**
   * An error with neither a response nor a message gets its kind (e.g. "TimeoutError") as
   * message, so that it can be logged.
   */
  fun fixVolleyError(error: VolleyError): VolleyError {
    // Only errors lacking both a network response and a message are wrapped. The original becomes
    // the cause, so its stack trace is kept.
    return if (error.networkResponse == null && error.message == null) {
      VolleyError(error.javaClass.simpleName, error)
    } else {
      error
    }
  }

  private fun parseError(error: VolleyError?): JSONObject? {
    // Returns null when there is no error, no network response or no body, so callers fall back to
    // their defaults.
    val data = error?.networkResponse?.data ?: return null
    return try {
      // The body is decoded as UTF-8. A body whose "error" is absent or not an object also gives
      // null.
      JSONObject(String(data, Charsets.UTF_8)).optJSONObject("error")
    } catch (e: JSONException) {
      null
    }
  }

  /**
   * @throws JSONException When the JSON is invalid.
   */
  fun parseToken(response: String, key: String): String {
    // A missing or null key gives "" rather than an exception.
    return JSONObject(response).getString(key, "")
  }

  /**
   * The passwords are never sent, so both are empty. A location ID of 0 means none.
   *
   * @throws JSONException When the JSON is invalid.
   */
  fun parseUser(response: String): User {
    val userJson = JSONObject(response)
    // Read as a Long so that 0 can be mapped to null below.
    val locationId = userJson.getLong("locationId", 0L)
    return User(
      email = userJson.getString("email", ""),
      firstName = userJson.getString("firstName", ""),
      lastName = userJson.getString("lastName", ""),
      phone = userJson.getString("phone", ""),
      password = "",
      repeatPassword = "",
      isCompany = userJson.optBoolean("isCompany"),
      companyName = userJson.getString("companyName", ""),
      companyCode = userJson.getString("companyCode", ""),
      address = userJson.getString("address", ""),
      vat = userJson.getString("vat", ""),
      newsletter = userJson.optBoolean("newsletter"),
      notifications = userJson.optBoolean("notifications"),
      locationId = if (locationId == 0L) null else locationId,
      walletBalance = userJson.getString("walletBalance", "0.00"))
  }

  /**
   * Takes the JSONArray that WebService.getLocations delivers rather than a string. It throws
   * JSONException if an element isn't an object.
   */
  fun parseLocations(response: JSONArray): List<LaundryLocation> {
    val locations = ArrayList<LaundryLocation>()
    for (i in response.indices) {
      val locationJson = response.getJSONObject(i)
      // Only latitude and longitude are set on this Location, and each missing coordinate becomes
      // 0.0.
      val coordinates = Location("")
      coordinates.latitude = locationJson.optDouble("latitude", 0.0)
      coordinates.longitude = locationJson.optDouble("longitude", 0.0)
      locations.add(LaundryLocation(locationJson.getLong("id", 0L), locationJson.getString("name", ""), coordinates))
    }
    return locations
  }

  fun parseLocationConfiguration(response: String): LocationConfiguration {
    val configurationJson = JSONObject(response)
    // Every flag missing from the body reads as false, so a location offers only the features it
    // names.
    return LocationConfiguration(
      hasDetergents = configurationJson.optBoolean("hasDetergents"),
      hasWashers = configurationJson.optBoolean("hasWashers"),
      hasDryers = configurationJson.optBoolean("hasDryers"),
      hasBasicReservation = configurationJson.optBoolean("hasBasicReservation"),
      hasExtendedReservation = configurationJson.optBoolean("hasExtendedReservation"),
      hasExternalLockers = configurationJson.optBoolean("hasExternalLockers"),
      hasWashCoins = configurationJson.optBoolean("hasWashCoins"))
  }

  /**
   * 0 when the user has no orders yet.
   */
  fun parseLastOrderLocationId(response: String): Int {
    // A missing or non-numeric locationId also reads as 0.
    return JSONObject(response).getInt("locationId", 0)
  }

  /**
   * Machines, or detergents with type 3, under "items".
   */
  fun parseOrderItems(response: String): List<Machine> = parseItems(response, "items", ::parseMachine)

  fun parseBookingItems(response: String): Bookings {
    // One body holds two arrays, "simple" and "extended". Either may be missing, and a missing one
    // becomes an empty list.
    return Bookings(parseItems(response, "simple", ::parseMachine), parseItems(response, "extended", ::parseMachine))
  }

  fun parseBookingHoursItems(response: String): List<BookingHours> = parseItems(response, "items") {
    // A missing isAvailable reads as false, so that hour counts as unavailable.
    BookingHours(it.getLong("bookingCount", 0L), it.getString("reservationTime", ""), it.optBoolean("isAvailable"))
  }

  fun parsePrograms(response: String): List<Program> = parseItems(response, "items") {
    // Prices stay strings until CurrencyDecimal gets them, with "0.00" when absent. The other
    // numbers default to 0.
    Program(it.getLong("id", 0L),
            CurrencyDecimal(it.getString("price", "0.00")),
            it.getInt("temperature", 0),
            it.getInt("duration", 0),
            it.getString("name", ""),
            it.getString("description", ""))
  }

  fun parseAddons(response: String): List<Addon> = parseItems(response, "items") {
    Addon(it.getLong("id", 0L),
          it.getString("name", ""),
          CurrencyDecimal(it.getString("price", "0.00")),
          it.getString("description", ""),
          it.getInt("amount", 0))
  }

  fun parseCoinPackages(response: String): List<CoinPackage> = parseItems(response, "items") {
    // Both price and amount are money values here, each defaulting to "0.00".
    CoinPackage(it.getLong("id", 0L),
                it.getString("name", ""),
                it.getString("description", ""),
                CurrencyDecimal(it.getString("price", "0.00")),
                CurrencyDecimal(it.getString("amount", "0.00")))
  }

  fun parsePaymentTypeItems(response: String): List<PaymentType> = parseItems(response, "items") {
    // name is nullable in PaymentType, but getString with a default never returns null, so it is
    // "" when missing.
    PaymentType(it.getString("id", ""), it.getString("name", ""))
  }

  fun parseOrderHistoryItems(response: String): List<OrderHistoryFragment.OrderHistoryItem> =
    parseItems(response, "items") {
      OrderHistoryFragment.OrderHistoryItem(it.getLong("id", 0L),
                                            CurrencyDecimal(it.getString("price", "0.00")),
                                            it.getString("date", ""),
                                            it.getString("location", ""))
    }

  fun parseFAQItems(response: String): List<FAQItem> = parseItems(response, "items") {
    FAQItem(it.getLong("id", 0L), it.getString("question", ""), it.getString("answer", ""))
  }

  /**
   * The terms as HTML.
   */
  fun parseTermsConditions(response: String): String {
    // A missing or null text gives an empty string.
    return JSONObject(response).getString("text", "")
  }

  private fun parseMachine(machineJson: JSONObject): Machine {
    // type comes from OrderType.findByIntValue applied to an int that defaults to 0.
    // manufacturerCode becomes manufacturer. Every missing flag is false and secLeft is 0.
    return Machine(
      id = machineJson.getLong("id", 0L),
      name = machineJson.getString("name", ""),
      size = machineJson.getString("size", ""),
      isBroken = machineJson.optBoolean("isBroken"),
      isAvailable = machineJson.optBoolean("isAvailable"),
      isBusy = machineJson.optBoolean("isBusy"),
      isReserved = machineJson.optBoolean("isReserved"),
      isReservedForMe = machineJson.optBoolean("isReservedForMe"),
      statusName = machineJson.getString("statusName", ""),
      secLeft = machineJson.getInt("secLeft", 0),
      type = OrderType.findByIntValue(machineJson.getInt("type", 0)),
      showTimeLeft = machineJson.optBoolean("showTimeLeft"),
      manufacturer = machineJson.getString("manufacturerCode", ""),
      hasExtraReservation = machineJson.optBoolean("hasExtraReservation"),
      hasExtraReservationForMe = machineJson.optBoolean("hasExtraReservationForMe"),
      extraReservationTime = machineJson.getString("extraReservationTime", ""))
  }

  /**
   * A missing list reads as empty.
   *
   * @throws JSONException When the JSON is invalid.
   */
  private fun <T> parseItems(response: String, key: String, parse: (JSONObject) -> T): List<T> {
    // Only a missing or non-array key gives an empty list; a body that isn't a JSON object still
    // throws.
    val itemsJson = JSONObject(response).optJSONArray(key) ?: return emptyList()
    // Each element must be a JSON object, or getJSONObject throws JSONException. The order of the
    // array is kept.
    return itemsJson.indices.map { parse(itemsJson.getJSONObject(it)) }
  }
}

package com.drasalia.android.londris.parsers

import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.util.logError
import org.json.JSONException
import org.json.JSONObject

/**
 * Util to parse Payzee Pay JSON responses.
 */
object PayzeeResponseParser {

  /**
   * Parse the redirect URL from place order response.
   *
   * @throws JSONException If JSON object is invalid.
   */
  fun parseRedirectUrl(response: String): String {
    val responseJson = JSONObject(response)
    return responseJson.getString("url", "")
  }

  /**
   * Parse the payment ID from the init payment response.
   *
   * @throws JSONException If JSON object is invalid.
   */
  fun parsePaymentId(response: String): Long {
    val responseJson = JSONObject(response)
    // org.json getLong throws JSONException when "payment_id" is missing or not a number; numeric
    // strings are accepted.
    return responseJson.getLong("payment_id")
  }

  /**
   * Return `true` if the "status" field of the JSON response is "paid", `false` otherwise.
   *
   * @throws JSONException If JSON object is invalid or has no "status" field.
   */
  fun parsePaymentStatusSuccess(response: String): Boolean {
    val responseJson = JSONObject(response)
    // Statuses other than "paid" and "failed" make both this and parsePaymentStatusFailure return
    // false, so callers must handle a third state.
    return (responseJson.getString("status") == "paid")
  }

  /**
   * Return `true` if the "status" field of the JSON response is "failed", `false` otherwise.
   *
   * @throws JSONException If JSON object is invalid or has no "status" field.
   */
  fun parsePaymentStatusFailure(response: String): Boolean {
    val responseJson = JSONObject(response)
    return (responseJson.getString("status") == "failed")
  }

  fun parseInitPaymentResponse(response: String): String? {
    // Unlike the other parsers here, a parse failure is logged and reported as null rather than
    // thrown.
    try {
      val responseJson = JSONObject(response)
      return responseJson.getString("payment_status")
    }
    catch (e: JSONException) {
      e.printStackTrace()
      logError("Failed to parse payment_status. Response:")
      // The full response body goes to the error log.
      logError(response)
      return null
    }
  }
}

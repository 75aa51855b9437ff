package com.drasalia.android.londris.parsers

import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.models.CreditCard
import org.json.JSONObject

/**
 * Utility to serialize [CreditCard] objects to JSON format and vice-versa.
 */
object CreditCardSerializer {

  /**
   * Deserialize a [CreditCard] object from a JSON string.
   * Create new [CreditCard] object by deserializing the input JSON string.
   * @param str JSON string.
   * @return New [CreditCard] object.
   * @throws JSONException When the input string is invalid or not well-formatted.
   */
  fun deserialize(str: String): CreditCard {
    // Each key read here must match the one written by serialize, or that field is lost in a round
    // trip. The security code is never written, so it reads back empty.
    val jsonObject = JSONObject(str)
    return CreditCard(
      cardNumber = jsonObject.getString("card_number", ""),
      holderName = jsonObject.getString("card_holder", ""),
      provider = jsonObject.getString("card_provider", ""),
      csv = jsonObject.getString("csv", ""),
      expirationYear = jsonObject.getString("card_expiration_year", ""),
      expirationMonth = jsonObject.getString("card_expiration_month", ""))

  }

  /**
   * Serialize a [CreditCard] object to a JSON string.
   */
  fun serialize(card: CreditCard): String {
    val jsonObject = JSONObject()
    // The key names are shared with deserialize; renaming one side breaks reading data already
    // stored.
    jsonObject.put("card_number", card.cardNumber)
    jsonObject.put("card_holder", card.holderName)
    jsonObject.put("card_provider", card.provider)
    // The security code is not stored: card rules allow keeping it only for the payment itself.
    jsonObject.put("card_expiration_year", card.expirationYear)
    jsonObject.put("card_expiration_month", card.expirationMonth)
    return jsonObject.toString()
  }
}

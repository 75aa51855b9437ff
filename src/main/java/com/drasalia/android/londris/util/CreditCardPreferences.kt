/*
 * Stores credit cards as serialized JSON strings in a private preferences file, one entry per card
 * keyed by card number. addCardData writes an entry, removeCardData deletes one, and getAllCards
 * deserializes every stored entry.
 */
package com.drasalia.android.londris.util

import android.content.Context
import android.content.SharedPreferences
import com.drasalia.android.londris.models.CreditCard
import com.drasalia.android.londris.parsers.CreditCardSerializer

class CreditCardPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("credit_card_preferences",
        Context.MODE_PRIVATE)

    fun addCardData(card: CreditCard) {
        val json = CreditCardSerializer.serialize(card)
        // Adding a card whose number is already stored overwrites the earlier entry.
        preferences.edit().putString(card.cardNumber, json).apply()
    }

    private fun getCardData(number: String): CreditCard {
        // A missing key gives the deserializer the JSON text {}.
        val json = preferences.getString(number, "{}") ?: "{}"
        return CreditCardSerializer.deserialize(json)
    }

    fun removeCardData(cardNumber: String) {
        preferences.edit().remove(cardNumber).apply()
    }

    fun getAllCards(): List<CreditCard> {
        val list = ArrayList<CreditCard>()
        for (number in preferences.all.keys) {
            list.add(getCardData(number))
        }
        return list
    }
}

/*
 * Turns a cart JSON response string into model objects: parse builds a Cart from every entry of
 * the items array plus the cart totals, while parseMachines keeps only the machine entries and
 * maps each one through parseMachine. The kind of each item is decided by parseCartItemType from
 * which nested object it carries, and the per-kind helpers then read ids, names, amounts and
 * prices from that object. Money values stay decimal strings wrapped in CurrencyDecimal.
 */
package com.drasalia.android.londris.parsers

import com.drasalia.android.londris.extensions.indices
import com.drasalia.android.londris.extensions.getInt
import com.drasalia.android.londris.extensions.getLong
import com.drasalia.android.londris.extensions.getString
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.models.CartItem
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.util.CurrencyDecimal
import org.json.JSONObject

/**
 * Utility to parse cart responses.
 */
object CartResponseParser {

  /**
   * Parse the machines from the cart response.
   *
   * @throws JSONException When the JSON is invalid.
   */
  fun parseMachines(response: String): List<Machine> {
    val machines = ArrayList<Machine>()
    val responseJson = JSONObject(response)
    val itemsJson = responseJson.getJSONArray("items")
    for (i in itemsJson.indices) {
      val itemJson = itemsJson.getJSONObject(i)
      // Entries without a machine object are skipped here, but an entry with neither machine nor
      // detergent still makes parseCartItemType throw IllegalArgumentException.
      val type = parseCartItemType(itemJson)
      if (type === CartItemType.MACHINE) {
        val machineJson = itemJson.getJSONObject("machine")
        val machine = parseMachine(machineJson)
        machines.add(machine)
      }
    }
    return machines
  }

  /**
   * Only id, name, size, order type and manufacturer code come from the JSON; every other
   * constructor argument below is a fixed literal.
   */
  fun parseMachine(item: JSONObject): Machine {
    // A missing type falls back to 0 before it is looked up in OrderType.
    val typeValue = item.getInt("type", 0)
    val machineName = item.getString("name", "")
    val machineSize = item.getString("size", "")
    val machineId = item.getLong("id", 0L)
    val orderType = OrderType.findByIntValue(typeValue)
    // org.json's optString yields an empty string when manufacturerCode is absent.
    val manufacturerCode = item.optString("manufacturerCode")
    return Machine(machineId,
                   machineName,
                   machineSize,
                   false,
                   true,
                   false,
                   false,
                   false,
                   "",
                   0,
                   orderType,
                   false,
                   manufacturerCode)
  }

  /**
   * Parse the cart response.
   *
   * @throws JSONException When the JSON is invalid.
   */
  fun parse(response: String): Cart {
    val cartItems = ArrayList<CartItem>()
    val responseJson = JSONObject(response)
    val itemsJson = responseJson.getJSONArray("items")
    for (i in itemsJson.indices) {
      val itemJson = itemsJson.getJSONObject(i)
      val cartItem = parseCartItem(itemJson)
      cartItems.add(cartItem)
    }

    // Totals are read as strings and default to "0.00", so a cart without them reports zero
    // amounts.
    val totalString = responseJson.getString("priceTotal", "0.00")
    val totalDiscountString = responseJson.getString("discount", "0.00")
    val totalVatString = responseJson.getString("priceVat", "0.00")

    val total = CurrencyDecimal(totalString)
    val totalDiscount = CurrencyDecimal(totalDiscountString)
    val totalVat = CurrencyDecimal(totalVatString)

    // Arguments go in the order discount, VAT, total, which differs from the order they were read
    // above.
    return Cart(cartItems, totalDiscount, totalVat, total)
  }

  private fun parseProgramName(programJson: JSONObject?): String {
    // A null program gives an empty name, but a program object without a name throws JSONException
    // from org.json's getString.
    return when (programJson) {
      null -> ""
      else -> programJson.getString("name")
    }
  }

  private fun parseMachineName(cartItem: JSONObject): String {
    val machineJson = cartItem.optJSONObject("machine")
    val programJson = cartItem.optJSONObject("program")
    val machineName = machineJson.getString("name", "")
    val programName = parseProgramName(programJson)
    // Machine "W1" with no program yields "W1 ", with the space still appended.
    return "$machineName $programName"
  }

  private fun parseAddonName(cartItem: JSONObject): String {
    val addonJson = cartItem.optJSONObject("detergent")
    return addonJson.getString("name", "")
  }

  private fun parseMachineCartItem(cartItem: JSONObject): CartItem {
    return CartItem(
      remoteId = parseMachineId(cartItem),
      itemType = CartItemType.MACHINE,
      name = parseMachineName(cartItem),
      amount = parseAmount(cartItem),
      price = parseCartItemPrice(cartItem))
  }

  private fun parseAddonCartItem(cartItem: JSONObject): CartItem {
    return CartItem(
      remoteId = parseAddonId(cartItem),
      itemType = CartItemType.ADDON,
      name = parseAddonName(cartItem),
      amount = parseAmount(cartItem),
      price = parseCartItemPrice(cartItem))
  }

  private fun parseCartItem(cartItem: JSONObject): CartItem {
    // The when has no else branch, so adding a CartItemType constant makes this fail to compile
    // until it gets a branch.
    return when (parseCartItemType(cartItem)) {
      CartItemType.MACHINE -> parseMachineCartItem(cartItem)
      CartItemType.ADDON -> parseAddonCartItem(cartItem)
    }
  }

  private fun parseMachineId(cartItem: JSONObject): Long {
    // getJSONObject throws JSONException if machine is missing; parseCartItemType has already
    // confirmed it is present.
    val machineJson = cartItem.getJSONObject("machine")
    return machineJson.getLong("id", 0L)
  }

  private fun parseAddonId(cartItem: JSONObject): Long {
    val addonJson = cartItem.getJSONObject("detergent")
    return addonJson.getLong("id", 0L)
  }

  private fun parseCartItemType(cartItem: JSONObject): CartItemType {
    val machineJson = cartItem.optJSONObject("machine")
    val addonJson = cartItem.optJSONObject("detergent")
    // Machine is tested first, so an item carrying both objects is treated as a machine.
    return when {
      machineJson != null -> CartItemType.MACHINE
      addonJson != null -> CartItemType.ADDON
      else -> {
        // This is IllegalArgumentException rather than JSONException, so it passes through callers
        // that catch only JSONException.
        throw IllegalArgumentException("JSON object does not contain neither 'machine' nor " +
                                       "'detergent' object.")
      }
    }
  }

  private fun parseAmount(cartItem: JSONObject): Int {
    // optInt gives 0 when amount is absent or not numeric.
    return cartItem.optInt("amount", 0)
  }

  private fun parseCartItemPrice(cartItem: JSONObject): CurrencyDecimal {
    // The item price uses the item's own priceTotal key, the same key name the cart total uses at
    // the top level.
    val priceString = cartItem.getString("priceTotal", "0.00")
    return CurrencyDecimal(priceString)
  }
}

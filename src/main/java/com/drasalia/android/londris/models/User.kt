/*
 * Holds a user's account fields; company name and code, address and VAT default to empty, every
 * flag to false, and location and wallet balance to null.
 */
package com.drasalia.android.londris.models

data class User(
    val email: String,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val password: String,
    val repeatPassword: String,
    val isCompany: Boolean = false,
    val companyName: String = "",
    val companyCode: String = "",
    val address: String = "",
    val vat: String = "",
    val newsletter: Boolean = false,
    val notifications: Boolean = false,
    val locationId: Long? = null,
    val walletBalance: String? = null
) {
}

/*
 * Holds one charge's payment id, amount, QR data and status.
 */
package com.quarinor.player

data class PixCharge(val paymentId: Int, val amount: Double, val qr: String, val qrBase64: String, val status: String)

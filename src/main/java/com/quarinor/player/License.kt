/*
 * Holds subscription status parsed from a JSON object. It falls back to the "off" state and the
 * default price when the object or any single key is missing.
 */
package com.quarinor.player

import org.json.JSONObject

data class License(
    val state: String = "off",
    val until: String = "",
    val daysLeft: Int = 0,
    val price: Double = 19.9,
    val priceLabel: String = "R$ 19,90/ano",
    val pix: Boolean = false,
    val renew: Boolean = false,
) {
    /**
     * True for the trial or expired states, or whenever renew is set; "off" or any other state
     * without renew gives false.
     */
    val subscribable: Boolean get() = state == "trial" || state == "expired" || renew

    companion object {
        fun parse(o: JSONObject?): License {
            if (o == null) return License()
            return License(
                state = o.optString("state", "off"),
                until = o.optString("until", ""),
                daysLeft = o.optInt("days_left", 0),
                price = o.optDouble("price", 19.9),
                priceLabel = o.optString("price_label", "R\$ 19,90/ano"),
                pix = o.optBoolean("pix", false),
                renew = o.optBoolean("renew", false),
            )
        }
    }
}

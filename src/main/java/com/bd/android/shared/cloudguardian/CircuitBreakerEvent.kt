/*
 * Posted on a trip (throttling, with errors) or on closing again.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.JsonObject

data class CircuitBreakerEvent (val throttling: Boolean, val service: String, val errors: List<JsonObject>? = null
)

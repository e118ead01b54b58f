/*
 * One failed request serialized with method, field and value keys.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.annotations.SerializedName

internal data class ErrorItem(
        @SerializedName("method") val method: String,
        @SerializedName("field") val field: String,
        @SerializedName("value") val value: String
)

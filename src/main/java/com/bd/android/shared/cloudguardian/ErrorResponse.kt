/*
 * JSON error body rebuilt for a throttled call.
 */
package com.bd.android.shared.cloudguardian

import com.google.gson.annotations.SerializedName

internal data class ErrorResponse(
        @SerializedName("error") val error: String
)

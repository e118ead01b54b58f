/*
 * One recorded failure: start millis and optional message, error code, HTTP code.
 */
package com.bd.android.shared.cloudguardian

internal data class FailedRequestInfo(
        val timestamp: Long,
        val error: String?,
        val errorCode: Int?,
        val httpErrorCode: Int?
)

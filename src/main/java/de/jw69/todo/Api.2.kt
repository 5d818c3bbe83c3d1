package de.jw69.todo

import android.content.Context

/**
 * Map a machine error code (+ backend message if any) to a user-facing string.
 */
fun errText(
    context: Context,
    code: String,
    message: String,
    retryAfterMinutes: Int = 0,
    hasRetryWindow: Boolean = false,
): String {
    val res = context.resources
    // Codes match exactly. Unknown codes prefer the backend message, and the fallback naming the
    // code is used only when that message is blank.
    return when (code) {
        "NETWORK" -> res.getString(R.string.err_network)
        "TIMEOUT" -> res.getString(R.string.err_timeout)
        "BAD_RESPONSE" -> res.getString(R.string.err_bad_response)
        "UNAUTHENTICATED" -> res.getString(R.string.err_unauthenticated)
        "SESSION_EXPIRED" -> res.getString(R.string.err_session_expired)
        "INVALID_CREDENTIALS" -> res.getString(R.string.err_invalid_credentials)
        "INVALID_TOTP" -> res.getString(R.string.err_totp)
        "INVALID_PRE_SESSION" -> res.getString(R.string.err_totp_expired)
        "TOTP_LOCKED" -> res.getString(R.string.err_totp_locked)
        "INVALID_REFRESH_TOKEN" -> res.getString(R.string.err_session_expired)
        "FORBIDDEN" -> res.getString(R.string.err_forbidden)
        "NOT_FOUND" -> res.getString(R.string.err_not_found)
        "CONFLICT" -> res.getString(R.string.err_conflict)
        "QUOTA_EXCEEDED" -> message.ifBlank { res.getString(R.string.err_quota) }
        "RATE_LIMITED" -> res.getString(R.string.err_rate_limited)
        "REGISTRATION_INCOMPLETE" -> res.getString(R.string.err_registration_incomplete)
        "BUGREPORT_UNAVAILABLE" -> res.getString(R.string.err_bugreport_unavailable)
        "VALIDATION_ERROR" -> res.getString(R.string.err_validation, message)
        "SIGNUP_PAUSED" -> {
            val title = res.getString(R.string.auth_paused_title)
            val body = res.getString(R.string.auth_paused_body)
            val accounts = res.getString(R.string.auth_paused_accounts)
            // The minute count is shown only when hasRetryWindow is true. With false, any
            // retryAfterMinutes value, including the default 0, is ignored.
            val respect =
                if (hasRetryWindow) {
                    res.getString(R.string.auth_paused_retry_n, retryAfterMinutes)
                } else {
                    res.getString(R.string.auth_paused_retry)
                }
            "$title\n$body\n$accounts\n$respect"
        }
        else -> message.ifBlank { res.getString(R.string.err_fallback, code) }
    }
}

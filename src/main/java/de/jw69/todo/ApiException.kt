package de.jw69.todo

/** Typed failure from the API. [code] is the machine code the backend returns. */
class ApiException(
    val http: Int,
    val code: String,
    override val message: String,
    /** Minutes to wait before retrying. */
    val retryAfterMinutes: Int = 0,
    /** True when a retry window is known. */
    val hasRetryWindow: Boolean = false,
) : Exception(message)

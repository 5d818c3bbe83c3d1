package de.jw69.todo

/** Login erfordert einen zweiten Faktor. */
class TotpRequiredException(val preAuthToken: String) : Exception("totp_required")

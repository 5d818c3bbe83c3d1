/*
 * Declares a plain three-value status enum: Idle, Busy and Error.
 */
package de.jw69.todo

enum class AuthStatus { Idle, Busy, Error }

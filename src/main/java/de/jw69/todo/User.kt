package de.jw69.todo

// Domain-Model

data class User(val id: String, val email: String, val displayName: String)

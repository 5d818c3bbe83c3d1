package de.jw69.todo

// `url` may be null; `created` tells whether the link was newly created.
data class ShareLinkResult(
    val url: String?,
    val link: ShareLink,
    val created: Boolean
)

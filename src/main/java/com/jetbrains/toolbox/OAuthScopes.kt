package com.jetbrains.toolbox

// The scopes AuthManager asks the authorization server for (hidden strings).
object OAuthScopes {
    private val strings: Array<String> = placeholderStrings(2)

    val DEFAULT: List<String> = listOf(strings[0], strings[1])
}

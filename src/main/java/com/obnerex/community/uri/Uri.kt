package com.obnerex.community.uri

import java.net.URI

/** The host, in lower case; null when there is none. */
fun URI.domain(): String? = host?.lowercase()

fun String.toURI(): URI = URI(this)

/** Where a URL leads in the app. */
sealed class Location2 {
    /** The community's front door: the session is refreshed, or the user logs in. */
    object FrontDoor : Location2()

    sealed class Managed : Location2() {
        abstract val uri: URI

        data class Logout(override val uri: URI) : Managed()
        data class External(override val uri: URI) : Managed()
        data class ExternalBrowser(override val uri: URI) : Managed()
        data class InAppBrowser(override val uri: URI) : Managed()
        data class WithinApp(override val uri: URI) : Managed()
        data class SharedCookie(override val uri: URI) : Managed()
    }
}

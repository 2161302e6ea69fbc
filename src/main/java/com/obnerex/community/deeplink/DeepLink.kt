package com.obnerex.community.deeplink

import java.net.URI

/** A link into the app, and where it came from. */
data class DeepLink(val url: URI, val source: Source) {
    enum class Source { Browser, Notification }
}

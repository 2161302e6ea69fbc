/*
 * Exposes the site store of AppServices; reading it before bindAndroid throws.
 */
package com.obnerex.community.service

import com.obnerex.community.sites.Sites

object PlayPubServices {
    val sites: Sites get() = AppServices.sites
}

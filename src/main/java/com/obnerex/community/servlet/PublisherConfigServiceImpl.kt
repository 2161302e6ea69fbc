/*
 * Fetches a community's mobile publisher configuration with a GET to a well-known path under the
 * site URL, then decodes the JSON body. If the body is null, the status is not successful or
 * anything throws, it records a FeatureFlags marker with failure attributes, logs an error and
 * returns null. The endpoint URL is built from the site URL with any trailing "/s" segment or
 * slash removed.
 */
package com.obnerex.community.servlet

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.data.Logger
import com.obnerex.community.json.mapper
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.setFeatureFlagsFailureAttrs
import com.salesforce.androidsdk.auth.HttpAccess

import okhttp3.Request

class PublisherConfigServiceImpl(
  private val logger: Logger = GlobalServices.logger,
  private val markerScope: MarkerScope<GlobalMarker> = GlobalServices.markerScope,
) : PublisherConfigService {

  override suspend fun fetchPublisherConfig(
    siteUrl: String,
    clientVersion: String,
  ): PublisherConfiguration? {
    val url = getEndpointUrl(siteUrl, clientVersion)
    val request = Request.Builder().url(url).get().build()
    return try {
      // execute() runs the request synchronously on the calling thread, using the OkHttp client
      // shared by the Salesforce SDK's HttpAccess.DEFAULT.
      val response = HttpAccess.DEFAULT.okHttpClient.newCall(request).execute()
      if (response.isSuccessful) {
        val string = response.body?.string()
        if (string != null) {
          // A decoding error throws into the catch below, so malformed JSON also yields null and a
          // marker.
          mapper.decodeFromString<PublisherConfiguration?>(string)
        } else {
          logger.e("Publisher config response body was null")
          markerScope.mark(GlobalMarker.FeatureFlags, {
            setFeatureFlagsFailureAttrs(true, "Publisher Config response body was null")
          })
          null
        }
      } else {
        // The body is not read on this path, so the response is closed here; on the success path
        // string() closes it.
        response.close()
        markerScope.mark(GlobalMarker.FeatureFlags, {
          setFeatureFlagsFailureAttrs(true, "Status Code: ${response.code} Servlet Url $url")
        })
        logger.e("Failed to fetch well known publisher config request ${response.code} $url")
        null
      }
    } catch (e: Exception) {
      markerScope.mark(GlobalMarker.FeatureFlags, {
        setFeatureFlagsFailureAttrs(true, "Servlet request failed. Error ${e.message}")
      })
      logger.e("Publisher Config request was not successful", e)
      null
    }
  }

  fun getEndpointUrl(baseUrl: String, clientVersion: String): String {
    return "${baseUrl.removeTrailingSlashS()}/$MOBILE_PUBLISHER_CONFIG_ENDPOINT?clientVersion=$clientVersion&platform=Android"
  }

  /** Trims the url and strips a trailing "/s" path segment and trailing slash. */
  private fun String.removeTrailingSlashS() = trim().replace(Regex("/s?/?$"), "")

  companion object {
    private const val MOBILE_PUBLISHER_CONFIG_ENDPOINT =
      ".well-known/mobile-publisher-configuration"

    private const val ORG_ID = "orgId"
    private const val URL = "url"
    const val FEATURE_FLAGS = "featureFlags"
  }
}

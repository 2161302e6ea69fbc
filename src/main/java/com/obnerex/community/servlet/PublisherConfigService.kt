package com.obnerex.community.servlet

/**
 * [PublisherConfigServiceImpl] returns null instead of throwing on any failure.
 */
interface PublisherConfigService {
  /**
   * @param siteUrl - the url of the community for which the publisher configuration is required
   * @param clientVersion - the version of the android native client that requested the publisher configuration
   */
  suspend fun fetchPublisherConfig(
    siteUrl: String,
    clientVersion: String,
  ): PublisherConfiguration?
}

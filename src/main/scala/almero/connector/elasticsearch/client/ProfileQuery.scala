/*
 * Builds a search body asking for zero hits, adding track_total_hits only when the version
 * supports it.
 */
package almero.connector.elasticsearch.client

object ProfileQuery {
  def build(version: EsVersion): SearchQuery =
    SearchQuery(
      trackTotalHits = if (version.hasTrackTotalHits) Some(true) else None,
      size = Some(0L)
    )
}

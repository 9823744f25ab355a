/*
 * JSON search body whose Scala field trackTotalHits maps to track_total_hits both ways; json4s
 * omits None fields when writing.
 */
package almero.connector.elasticsearch.client

import org.json4s.FieldSerializer
import org.json4s.FieldSerializer.{renameFrom, renameTo}

final case class SearchQuery(trackTotalHits: Option[Boolean], size: Option[Long])
object SearchQuerySerializer
    extends FieldSerializer[SearchQuery](
      renameTo("trackTotalHits", "track_total_hits"),
      renameFrom("track_total_hits", "trackTotalHits")
    )

package almero.connector.elasticsearch.client

import org.json4s.FieldSerializer
import org.json4s.FieldSerializer.{renameFrom, renameTo}

/**
 * "all" binds to the JSON "_all" field only through IndexStatsSerializer.
 */
final case class IndexStats(all: StatsByNodeType, indices: Map[String, StatsByNodeType])

final case class StatsByNodeType(total: Stats)

final case class Stats(store: StoreStats)

/**
 * Size is in bytes, read from "size_in_bytes" only when StoreStatsSerializer is registered in the
 * formats.
 */
final case class StoreStats(size: Long)
// Maps the JSON field "size_in_bytes" to and from "size".
object StoreStatsSerializer
    extends FieldSerializer[StoreStats](
      renameTo("size", "size_in_bytes"),
      renameFrom("size_in_bytes", "size")
    )

// Maps the JSON field "_all" to and from "all".
object IndexStatsSerializer
    extends FieldSerializer[IndexStats](
      renameTo("all", "_all"),
      renameFrom("_all", "all")
    )

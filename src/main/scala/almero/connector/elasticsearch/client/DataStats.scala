/*
 * Maps a JSON count at hits.total into Total, accepting either a bare integer or an object that
 * holds it under "value".
 */
package almero.connector.elasticsearch.client

import org.json4s.JsonAST.{JInt, JLong, JObject}
import org.json4s.{CustomSerializer, jvalue2extractable, jvalue2monadic}

final case class DataStats(
                            hits: Hits
                          )

final case class Hits(
                     total: Total
                   )

final case class Total(
                        value: Long
                      )

object TotalSerializer extends CustomSerializer[Total](format => (
  {
    case JLong(value) => Total(value)
    // JInt carries a BigInt, and toLong keeps only its low 64 bits when the number exceeds Long's
    // range.
    case JInt(value) => Total(value.toLong)
    // An object form carries the count in its "value" field
    case obj: JObject => (obj \ "value").extract[Total](format, manifest[Total])
  },
  {
    // Writing always emits the bare number, so input in object form comes back out as a plain
    // integer.
    case Total(value) =>
      JLong(value)
  }
))

/*
 * Converts between JSON text or Apache HTTP entities and Scala objects using json4s with one
 * shared set of custom serializers, so reading and writing apply the same field renames. Parsing
 * wraps every failure in a Try instead of throwing.
 */
package almero.connector.elasticsearch.client

import org.apache.http.HttpEntity
import org.apache.http.entity.ContentType
import org.apache.http.nio.entity.NStringEntity
import org.apache.http.util.EntityUtils
import org.json4s.jackson.JsonMethods
import org.json4s.{DefaultFormats, Extraction, Formats, jvalue2extractable, string2JsonInput}

import scala.util.Try

object Json {
  private val jsonFormats: Formats =
    DefaultFormats + TotalSerializer + EsFieldSerializer + StoreStatsSerializer + IndexStatsSerializer + SearchQuerySerializer

  def parse[A](s: String)(implicit mf: Manifest[A]): Try[A] =
    Try(JsonMethods.parse(s).extract[A](jsonFormats, mf))

  /**
   * Reads the whole entity body into a string before parsing, so a streamed entity cannot be read
   * again afterwards.
   */
  def parse[A](entity: HttpEntity)(implicit mf: Manifest[A]): Try[A] =
    parse(EntityUtils.toString(entity))(mf)

  def stringfy(o: Any): String =
    JsonMethods.compact(JsonMethods.render(Extraction.decompose(o)(jsonFormats)))

  /**
   * Sends compact JSON marked as application/json.
   */
  def entity(o: Any): HttpEntity =
    new NStringEntity(stringfy(o), ContentType.APPLICATION_JSON)

}

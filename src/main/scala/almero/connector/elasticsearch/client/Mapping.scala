/*
 * Turns index-description JSON into Mapping trees of EsField using json4s, with
 * Elasticsearch-style "type", "properties" and "fields" keys. GetIndexResponse and the Mapping
 * object both add EsFieldSerializer to their formats, so nested field maps go through the custom
 * serializer. Every parse returns a Try, so bad JSON or a shape that won't extract becomes a
 * Failure instead of an exception.
 */
package almero.connector.elasticsearch.client

import org.json4s.JsonAST.{JNothing, JString}
import org.json4s.jackson.JsonMethods
import org.json4s.{CustomSerializer, DefaultFormats, Extraction, Formats, JObject, jvalue2extractable, jvalue2monadic, string2JsonInput}

import scala.util.{Failure, Try}
import almero.connector.libs.scala.Extensions._

case class GetIndexResponse (indexes: Map[String, Mapping])

object GetIndexResponse {
  private implicit val jsonFormats: Formats = DefaultFormats + EsFieldSerializer

  def parse(s: String): Try[GetIndexResponse] = {
    // Extraction reads the top-level "indexes" key into the map; a parse error or a failed field
    // match becomes a Failure here.
    Try { JsonMethods.parse(s).extract[GetIndexResponse] }
  }
}

case class Mapping(properties: Map[String, EsField])

/**
 * Nested maps are extracted and decomposed with the same format, so each inner EsField goes
 * through this serializer again, recursively.
 */
object EsFieldSerializer extends CustomSerializer[EsField](
  format => (
    {
      case data: JObject =>
        implicit val formats: Formats = format

        // Read before the type, because a field with "properties" but no "type" is taken to be
        // "object".
        val properties = (data \ "properties").extract[Option[Map[String, EsField]]]
        // A field with no "type" and no "properties", or a non-string "type", matches no case and
        // throws a MatchError, which fails the whole extraction.
        val nativeType = data \ "type" match {
          case JString(typ)          => typ
          case JNothing if properties.isDefined => "object"
        }
        // Sub-fields are read the same recursive way as properties; a missing key gives Map.empty.
        val fields = (data \ "fields").extract[Option[Map[String, EsField]]]

        EsField(
          nativeType = nativeType,
          properties = properties.getOrElse(Map.empty),
          fields = fields.getOrElse(Map.empty)
        )
    },
    {
      case x: EsField =>
        implicit val formats: Formats = format

        // Empty maps are left out and read back as Map.empty, so the written and read forms agree.
        JObject(List(
          Some("type" -> JString(x.nativeType)),
          if (x.properties.nonEmpty) Some("properties" -> Extraction.decompose(x.properties)) else None,
          if (x.fields.nonEmpty) Some("fields" -> Extraction.decompose(x.fields)) else None,
        ).flatten)
    }
  )
)

case class EsField(
                    nativeType: String,
                    properties: Map[String, EsField] = Map.empty,
                    fields: Map[String, EsField] = Map.empty,
                  )

object Mapping {
  private implicit val jsonFormats: Formats = DefaultFormats + EsFieldSerializer

  /**
   * Collects the key names under each index's "mappings" object in index order, then removes
   * duplicates, so {"a":{"mappings":{"doc":{}}},"b":{"mappings":{"doc":{}}}} gives Seq("doc").
   */
  def parseTypeList(s: String): Try[Seq[String]] = {
    for {
      json <- Try(JsonMethods.parse(s))
      typeList <- json match {
        case JObject(indices) =>
          indices.toVector
            .flatMap { case (_, index) =>
              (index \ "mappings") match {
                case JObject(mappings) => mappings.toVector.map(m => scala.util.Success(m._1))
                // An index whose "mappings" is missing or not an object adds a Failure entry
                // instead of names.
                case _ => Vector(Failure(new IllegalArgumentException(s"no_mappings")))
              }
            }
            .sequence
        // The error message carries the whole raw input.
        case _ => Failure(new IllegalArgumentException(s"es_index_result_should_be_an_object, $s"))
      }
    } yield typeList.distinct
  }

  /**
   * Yields one Mapping per index, in input order, taken straight from that index's "mappings"
   * object.
   */
  def parse(s: String): Try[Seq[Mapping]] = {
    for {
      json <- Try(JsonMethods.parse(s))
      idxDesc <- json match {
        case JObject(indices) =>
          // One index that fails to extract fails the whole sequence.
          Try(indices.toVector
            .map { case (_, index) => (index \ "mappings").extract[Mapping] })
        case _ => Failure(new IllegalArgumentException(s"es_index_result_should_be_an_object, $s"))
      }
    } yield idxDesc
  }

  /**
   * Like parse(s), but reads one level deeper, under the esType key, so esType "doc" reads
   * index.mappings.doc.
   */
  def parse(esType: String, s: String): Try[Seq[Mapping]] = {
    for {
      json <- Try(JsonMethods.parse(s))
      idxDesc <- json match {
        case JObject(indices) =>
          Try(indices.toVector
            .map { case (_, index) => (index \ "mappings" \ esType).extract[Mapping] })
        case _ => Failure(new IllegalArgumentException(s"es_index_result_should_be_an_object, $s"))
      }
    } yield idxDesc
  }
}

/*
 * Turns an Elasticsearch cluster into source paths and dataset descriptions. inventory lists the
 * indices, folds partitioned indices into one virtual name per configured regex, then builds one
 * path per index, or one per index and type when indices are not datasets. extractItems resolves a
 * path back to an index and optional type, then fetches the mapping, the index stats and a
 * profile. From these it builds a single SourceDataset whose fields come from the flattened
 * mapping. Every step returns Try, so the first failure stops the chain.
 */
package almero.connector.elasticsearch

import java.util.regex.Pattern

import org.elasticsearch.client.ResponseException
import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._
import almero.connector.elasticsearch.ElasticsearchConnectorFactory.{IndexName, IndexPartitionPattern, TypeName}
import almero.connector.{CommonProperties, InvalidPathException}
import almero.connector.elasticsearch.client.{ElasticsearchClient, EsField, Mapping}
import almero.connector.source.datatype._
import almero.connector.source.{PropertyValues, SourceDataset, SourceField, SourceItem, SourceItemName, SourcePath, SourcePropertyValue, ZeePath}
import almero.connector.spi.{DatasetCollect, DatastorageConnector, SourceConnectorConfiguration}

import scala.util.{Failure, Success, Try}

class ElasticsearchConnector(val connection: PropertyValues, val configuration: SourceConnectorConfiguration, val esClient: ElasticsearchClient)
    extends DatastorageConnector
    with DatasetCollect {
  private val logger = LoggerFactory.getLogger(classOf[ElasticsearchConnector])

  override def close(): Unit = esClient.close()

  /** Extract SourcePath from source. Each path must represent a unique Item */
  override def inventory(): Try[Iterator[SourcePath]] =
    // Listing failures are logged here and then passed on unchanged, so the caller still receives
    // the Failure.
    for {
      indexList <- esClient
        .listIndex()
        .onFailure((e) => logger.error("Unable to list Elasticsearch indices", e))
      virtualIndexList <- departitionIndexes(indexList)
      // sequence turns the per-index Try values into one Try that fails on the first bad index;
      // flatten then merges the per-index vectors into one list.
      pathList <- virtualIndexList.map(pathListFromIndex).sequence.map(_.flatten)
    } yield pathList.iterator.map(SourcePath(_))

  def pathListFromIndex(index: String) =
    // When an index is itself a dataset, each index gives the one-part path /index; otherwise each
    // of its types gives /index/type.
    if (esClient.version.indexIsDataset) {
      Vector(ZeePath.from(Vector(index))).sequence
    } else {
      for {
        typeList <- esClient
          .listType(index)
          .onFailure((e) => logger.error(s"Unable to list types of Elasticsearch indices $index", e))
        pathList <- typeList.map(esType => ZeePath.from(Vector(index, esType))).sequence
      } yield pathList
    }

  private def departitionIndexes(indexList: Seq[String]): Try[Seq[String]] =
    // With no partition property the index list passes through untouched.
    connection(IndexPartitionPattern) match {
      case None => Success(indexList)
      case Some(patterns) =>
        logger.debug("departitionIndexes with patterns: {}", patterns)
        for {
          // A single invalid regex makes the whole inventory fail.
          patternList <- parsePatterns(patterns)
        } yield indexList.map { idx =>
          // For each pattern in order, the first matched substring is replaced by "*", and the
          // first matching pattern wins. For example, a pattern of -\d+ turns logs-2021 and
          // logs-2022 both into logs*, and distinct then keeps one entry.
          val virtualIdx =
            patternList.flatMap { p =>
              val m = p.matcher(idx)
              if (m.find()) {
                val virtualName = m.replaceFirst("*")
                logger.debug("index {} matches {} to {}", idx, p.pattern(), virtualName)
                Some(virtualName)
              } else {
                None
              }
            }.headOption
          virtualIdx.getOrElse {
            logger.debug("index {} matches no pattern", idx)
            idx
          }
        }.distinct
    }

  private def parsePatterns(patterns: String): Try[Seq[Pattern]] =
    // Patterns are read as a whitespace-separated list, and each one is compiled separately.
    patterns
      .split("\\s+")
      .toVector
      .map(p => Try(Pattern.compile(p)))
      .sequence

  // ===============================================================================================================
  // Extract items
  // ===============================================================================================================

  private[elasticsearch] def itemLocatorProperties(path: ZeePath): Try[ESIndex] = path.parts match {
    // A one-part path is only valid when the index is the dataset. The type, if the version has
    // types, is then looked up rather than taken from the path.
    case Seq(part) if esClient.version.indexIsDataset =>
      val index = part.value
      singleType(index, path).map(ESIndex(index, _))
    // Two-part paths take the type straight from the path without asking the cluster.
    case Seq(part, typePart) if !esClient.version.indexIsDataset =>
      Success(ESIndex(part.value, Some(typePart.value)))
    case _ =>
      val msg = if (!esClient.version.indexIsDataset) {
        "path pattern must be '/index/type'"
      } else {
        "path pattern must be '/index'"
      }
      Failure(new InvalidPathException(path, msg))
  }

  /**
   * Takes the first listed type of the index, or None when it has no types. A 404 from the cluster
   * becomes an InvalidPathException that names the index.
   */
  private def singleType(index: String, path: ZeePath) = {
    if (esClient.version.hasTypes) {
      esClient
        .listType(index)
        .map(_.headOption)
        .mapFailure {
          case e: ResponseException if e.getResponse.getStatusLine.getStatusCode == 404 =>
            new InvalidPathException(path, s"$index is not a valid index")
          case e => e
        }
    } else {
      Success(None)
    }
  }
  /**
   * Always yields exactly one dataset per valid path. The mapping and profile calls are scoped to
   * the type only when one is known, while stats always cover the whole index.
   */
  override def extractItems(path: ZeePath): Try[Iterable[SourceItem]] = {
    for {
      locations <- itemLocatorProperties(path)
      indexName = locations.index
      typeName = locations.typename
      mapping <- typeName match {
        case None         => esClient.mapping(indexName)
        case Some(esType) => esClient.mapping(indexName, esType)
      }
      stats <- esClient.stats(indexName)
      profile <- typeName match {
        case None         => esClient.profile(indexName)
        case Some(esType) => esClient.profile(indexName, esType)
      }
    } yield {
      // The record count comes from the profile's hit total and the data size from the stats store
      // size. TypeName is added only when a type exists.
      val technicalMetadata = PropertyValues(
        CommonProperties.dataSize.id -> SourcePropertyValue(stats.all.total.store.size),
        CommonProperties.nbRecords.id -> SourcePropertyValue(profile.hits.total.value),
        IndexName.id -> SourcePropertyValue(indexName)
      ) ++ typeName
        .map { t =>
          PropertyValues(TypeName.id -> SourcePropertyValue(t))
        }
        .getOrElse(PropertyValues.empty)

      // The item name joins the index and type with "/", for example logs/doc, or just logs when
      // there is no type.
      Seq(
        SourceDataset(
          SourceItemName(Seq(Some(indexName), typeName).flatten.mkString("/")),
          path,
          extractSourceFields(mapping),
          technicalMetadata
        )
      )
    }
  }

  /**
   * Returns false only when every native type is rank_feature or rank_features, so an empty list
   * also gives false.
   */
  private def multiValuated(nativeType: Seq[String]) =
    !nativeType.forall(t => t == "rank_feature" || t == "rank_features")
  /**
   * Fields from several mappings are merged by dotted name, keeping their distinct native types in
   * sorted order. A title that is text in one mapping and keyword in another becomes "keyword |
   * text" with StringType. The position index follows the alphabetical order of the names.
   */
  private def extractSourceFields(mapping: Seq[Mapping]): Seq[SourceField] = {
    mapping
      .flatMap(m => extractProperties(Vector(), m.properties))
      .groupBy(_._1)
      .view
      .mapValues(_.map(_._2).distinct.sorted)
      .toSeq
      .sortBy(_._1)
      .zipWithIndex
      .map {
        case ((name, nativeType), idx) =>
          SourceField.useNameAsKey(
            SourceItemName(name),
            DataType.moreGenericType(nativeType.map(nativeToDataType)),
            nativeType.mkString(" | "),
            idx,
            nullable = true,
            multiValuated(nativeType)
          )
      }
  }

  /**
   * Object and nested fields recurse into their properties, while other fields recurse into their
   * multi-fields. For example, user(object) holding name(text) with raw(keyword) gives user,
   * user.name and user.name.raw.
   */
  private[elasticsearch] def extractProperties(prefix: Seq[String], properties: Map[String, EsField]): Seq[(String, String)] =
    properties.toVector.flatMap {
      case (name, field) =>
        val fieldName = prefix :+ name
        val subFields = if (isObjectType(field)) field.properties else field.fields
        Vector((fieldName.mkString("."), field.nativeType)) ++ extractProperties(fieldName, subFields)
    }
  private def isObjectType(field: EsField) =
    field.nativeType == "object" || field.nativeType == "nested"

  /**
   * Native types not listed below map to UnknownType instead of failing.
   */
  private def nativeToDataType(nativeType: String): DataType = nativeType match {
    case "completion"    => StringType
    case "text"          => StringType
    case "keyword"       => StringType
    case "string"        => StringType
    case "long"          => LongType
    case "integer"       => IntegerType
    case "short"         => ShortType
    case "byte"          => ByteType
    case "double"        => DoubleType
    case "float"         => FloatType
    case "half_float"    => FloatType
    case "scaled_float"  => BigDecimalType
    case "date"          => DateType
    case "date_nanos"    => DateType
    case "boolean"       => BooleanType
    case "binary"        => BinaryType
    case "integer_range" => IntegerType
    case "float_range"   => FloatType
    case "long_range"    => LongType
    case "double_range"  => DoubleType
    case "date_range"    => DateType
    case "ip"            => StringType
    case "object"        => StructType
    case "nested"        => StructType
    case "token_count"   => IntegerType
    case "percolator"    => StructType
    // Specialized types
    case "geo_point"     => GeoPointType
    case "geo_shape"     => GeoShapeType
    case "rank_feature"  => FloatType
    case "rank_features" => MapType
    case "dense_vector"  => FloatType
    case "sparse_vector" => MapType
    case _               => UnknownType
  }
}

/**
 * typename is None when the index itself is the dataset and no type was found for it.
 */
case class ESIndex(index: String, typename: Option[String])

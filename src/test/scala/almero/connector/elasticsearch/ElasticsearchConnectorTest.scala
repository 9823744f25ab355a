/*
 * Runs the Elasticsearch connector against live nodes of major versions 5, 6 and 7, whose
 * addresses come from the ES5_NODES, ES6_NODES and ES7_NODES variables. createIndices rebuilds a
 * books index on every node, and two logs partitions on 7 only, before any test runs. Each test
 * then opens a connector through the factory with connect or withConnector, and withConnector
 * closes it when the test body ends. path turns "/a/b" strings into a ZeePath, and extract unwraps
 * the single dataset that the connector returns for a path.
 */
package almero.connector.elasticsearch

import almero.connector.elasticsearch.ElasticsearchConnectorFactory._
import almero.connector.elasticsearch.client.HttpHostParser
import almero.connector.source.SourcePropertyId.propertyIdFromUUID
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.DatastorageConnector
import almero.connector.{CommonProperties, InvalidPathException}
import org.elasticsearch.client.{Request, RestClient}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

import scala.jdk.CollectionConverters._
import scala.util.Try

/** Every job through the factory, against the real nodes 5.6, 6.8 and 7.10 that stubs/run-tests.sh starts. */
@TestInstance(Lifecycle.PER_CLASS)
class ElasticsearchConnectorTest {
  import ElasticsearchConnectorTest._

  @BeforeAll
  def createIndices(): Unit = for (version <- Seq(5, 6, 7)) {
    // One client per version, built from the node list with "http" as the default scheme and
    // closed in the finally below.
    val client = RestClient.builder(HttpHostParser.parse(nodes(version), "http"): _*).build()
    // performRequest throws a ResponseException on an error status, so any refused PUT or bulk
    // call aborts the whole setup.
    def send(method: String, path: String, body: String) = {
      val request = new Request(method, path)
      request.setJsonEntity(body)
      client.performRequest(request)
    }
    def createIndex(index: String, properties: String, documents: String*) = {
      // Before 7 the mapping is nested under the type name "book" and documents go to that type;
      // from 7 it is typeless. For example, version 6 sends PUT /books with
      // {"book":{"properties":…}} and POST /books/book/_bulk, while version 7 sends POST
      // /books/_bulk.
      val (mappings, typePath) = if (version < 7) (s"""{"book":{"properties":$properties}}""", "/book") else (s"""{"properties":$properties}""", "")
      // A zero stats refresh interval keeps the store size current rather than cached, which the
      // dataSize > 0 assertion relies on.
      send("PUT", s"/$index", s"""{"settings":{"index.store.stats_refresh_interval":"0s"},"mappings":$mappings}""")
      // Each document follows an empty index action, and every line ends with a newline as the
      // bulk format requires; refresh=true makes the documents countable at once.
      send("POST", s"/$index$typePath/_bulk?refresh=true", documents.map("{\"index\":{}}\n" + _ + "\n").mkString)
    }
    try {
      // Removes the indices of an earlier run, since PUT of an existing index fails.
      client.performRequest(new Request("DELETE", "/books*,logs-*"))
      // The third book holds only a title, so fields may be missing from a document but it still
      // counts as a record.
      createIndex(
        "books",
        """{"author":{"properties":{"name":{"type":"text"}}},"title":{"type":"text","fields":{"raw":{"type":"keyword"}}},
          |"pages":{"type":"integer"},"published":{"type":"date"}}""".stripMargin,
        """{"author":{"name":"Ann"},"title":"Rivers","pages":120,"published":"2020-01-02"}""",
        """{"author":{"name":"Bob"},"title":"Hills","pages":80}""",
        """{"title":"Seas"}"""
      )
      // The two partitions differ on purpose: message is text in one and keyword in the other, and
      // only logs-2021 has rank.
      if (version == 7) {
        createIndex("logs-2021", """{"message":{"type":"text"},"rank":{"type":"rank_feature"}}""", """{"message":"a"}""", """{"message":"b"}""")
        createIndex("logs-2022", """{"message":{"type":"keyword"}}""", """{"message":"c"}""")
      }
    } finally client.close()
  }

  @ParameterizedTest
  @ValueSource(ints = Array(5, 6, 7))
  def connectReadsTheServerVersion(version: Int): Unit =
    // The major version the connector reads must match the node it was pointed at.
    withConnector(version)(c => assertEquals(version, c.esClient.version.majorVersion))

  @Test
  def aNodeThatDoesNotAnswerGivesAFailure(): Unit = {
    // Counts the live reactor threads of the async HTTP client under the rest client.
    def dispatchers() = Thread.getAllStackTraces.keySet.asScala.count(t => t.isAlive && t.getName.startsWith("I/O dispatcher"))
    val before = dispatchers()
    // Nothing answers on port 1. Try(...).get checks that connect returns a Failure rather than
    // throwing.
    assertTrue(Try(connect("localhost:1")).get.isFailure)
    // An unchanged count means the client built during the failed connect was closed.
    assertEquals(before, dispatchers(), "the rest client of a failed connect is closed")
  }

  @ParameterizedTest
  @ValueSource(ints = Array(5, 6, 7))
  def inventoryListsIndicesOrTypes(version: Int): Unit = withConnector(version) { c =>
    // On 5 the inventory lists /index/type paths, and on 6 and 7 it lists /index.
    assertTrue(c.inventory().get.map(_.path.toString).contains(if (version == 5) "/books/book" else "/books"))
  }

  @Test
  def partitionsCollapseIntoOneDataset(): Unit = {
    // With the pattern \d+$, the test expects logs-2021 and logs-2022 to appear as one /logs-*
    // path and books, which has no trailing digits, to stay /books.
    withConnector(7, IndexPartitionPattern -> """\d+$""") { c =>
      val paths = c.inventory().get.map(_.path.toString).toSeq
      assertTrue(paths.contains("/logs-*") && paths.contains("/books") && !paths.exists(_.startsWith("/logs-20")), paths.toString)
      val dataset = extract(c, "/logs-*")
      // message merges its two native types as "keyword | text", while rank comes only from
      // logs-2021.
      assertEquals(
        Seq(("message", StringType, "keyword | text", true), ("rank", FloatType, "rank_feature", false)),
        dataset.fields.map(f => (f.name.value, f.dataType, f.nativeType, f.multiValuated))
      )
      // 3 records is the 2 of logs-2021 plus the 1 of logs-2022, and the index name is the pattern
      // itself.
      assertEquals(Some(SourcePropertyValue(3L)), dataset.technicalMetadata.values.get(CommonProperties.nbRecords.id))
      assertEquals(Some(SourcePropertyValue("logs-*")), dataset.technicalMetadata.values.get(IndexName.id))
    }
    // "logs-(" is not a valid regex (unclosed group), and inventory must return a failure for it,
    // not throw.
    withConnector(7, IndexPartitionPattern -> "logs-(")(c => assertTrue(c.inventory().isFailure))
  }

  @ParameterizedTest
  @ValueSource(ints = Array(5, 6, 7))
  def extractReadsFieldsAndTechnicalMetadata(version: Int): Unit = withConnector(version) { c =>
    val dataset = extract(c, if (version == 5) "/books/book" else "/books")
    // Nested object fields and multi-fields are expected as dotted names in name order: the author
    // object maps to StructType, and title.raw is its own keyword field.
    assertEquals(
      Seq(
        ("author", StructType, "object"),
        ("author.name", StringType, "text"),
        ("pages", IntegerType, "integer"),
        ("published", DateType, "date"),
        ("title", StringType, "text"),
        ("title.raw", StringType, "keyword")
      ),
      dataset.fields.map(f => (f.name.value, f.dataType, f.nativeType))
    )
    val metadata = dataset.technicalMetadata.values
    assertEquals(Some(SourcePropertyValue(3L)), metadata.get(CommonProperties.nbRecords.id))
    // The cast assumes the size is stored as a Long value.
    assertTrue(metadata(CommonProperties.dataSize.id).value.asInstanceOf[Long] > 0)
    assertEquals(Some(SourcePropertyValue("books")), metadata.get(IndexName.id))
    // Only nodes with mapping types report a type name.
    assertEquals(if (version < 7) Some(SourcePropertyValue("book")) else None, metadata.get(TypeName.id))
  }

  @ParameterizedTest
  @ValueSource(ints = Array(5, 6, 7))
  def aPathOfTheWrongShapeIsInvalid(version: Int): Unit = withConnector(version) { c =>
    // Each version expects the opposite path shape: 5 wants /index/type, so /books is wrong, and 6
    // and 7 want /index, so /books/book is wrong.
    val (wrongPath, pattern) = if (version == 5) ("/books", "'/index/type'") else ("/books/book", "'/index'")
    val error = c.extractItems(path(wrongPath)).failed.get
    assertTrue(error.isInstanceOf[InvalidPathException] && error.getMessage.endsWith(s"path pattern must be $pattern"), error.toString)
    // On 6 an index that does not exist is reported as an invalid path too.
    if (version == 6) assertTrue(c.extractItems(path("/missing")).failed.get.isInstanceOf[InvalidPathException])
  }

  @Test
  def closeClosesTheClient(): Unit = {
    val connector = connect(nodes(7)).get
    connector.close()
    assertFalse(connector.asInstanceOf[ElasticsearchConnector].esClient.restClient.isRunning)
  }
}

/**
 * Helpers shared with SecuredClusterTest.
 */
object ElasticsearchConnectorTest {
  def nodes(version: Int): String =
    // The throw is the by-name default, so it is evaluated only when the variable is missing.
    sys.env.getOrElse(s"ES${version}_NODES", throw new IllegalStateException(s"ES${version}_NODES is not set: run the tests with stubs/run-tests.sh"))

  /** Connects as the host does, with the values keyed by each property's id. */
  def connect(nodes: String, values: (SourceConnectionConfigurationProperty, String)*): Try[DatastorageConnector] =
    // Protocol and Nodes come first and are turned into a Map, where the last entry wins, so a
    // caller's value for the same property replaces them: passing Protocol -> "https" turns the
    // default "http" into "https".
    new ElasticsearchConnectorFactory().newConnector(
      PropertyValues((Seq(Protocol -> "http", Nodes -> nodes) ++ values).map { case (p, v) => propertyIdFromUUID(p.id) -> SourcePropertyValue(v) }: _*),
      "test"
    )

  def withConnector(version: Int, values: (SourceConnectionConfigurationProperty, String)*)(f: ElasticsearchConnector => Unit): Unit = {
    // get throws if connect failed, so the test fails before f runs; the cast gives access to
    // esClient.
    val connector = connect(nodes(version), values: _*).get.asInstanceOf[ElasticsearchConnector]
    try f(connector)
    finally connector.close()
  }

  /**
   * "/books/book".split("/") gives "", "books", "book", and drop(1) removes the leading empty
   * part; get throws on any other empty part, such as in "/a//b".
   */
  def path(value: String): ZeePath = ZeePath.from(value.split("/").toVector.drop(1)).get

  def extract(connector: ElasticsearchConnector, value: String): SourceDataset = {
    // Throws a MatchError unless the path yields exactly one item and that item is a
    // SourceDataset.
    val Seq(dataset: SourceDataset) = connector.extractItems(path(value)).get.toSeq
    dataset
  }
}

/*
 * Checks the client helpers without a node: EsVersion's rules by major version, HttpHostParser's
 * reading of a node list, and the parsing of mapping and get-index JSON into field trees,
 * including refused input.
 */
package almero.connector.elasticsearch.client

import org.apache.http.HttpHost
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ClientRulesTest {

  @Test
  def versionChoosesTheBranch(): Unit = {
    // The tuple reads hasTypes, indexIsDataset, hasTrackTotalHits: on 5 types exist and an index
    // is not a dataset, on 6 both hold, and on 7 types are gone and track_total_hits exists.
    def rules(version: String) = EsVersion(version).map(v => (v.hasTypes, v.indexIsDataset, v.hasTrackTotalHits)).get
    assertEquals((true, false, false), rules("5.6.16"))
    assertEquals((true, true, false), rules("6.8.9"))
    assertEquals((false, true, true), rules("7.10.2"))
    assertTrue(EsVersion("x.1").isFailure)
  }

  @Test
  def nodesTakeTheSchemeAndPort9200ByDefault(): Unit =
    // Extra spaces are skipped, es1 keeps port 9201, es2 gets 9200 and the given scheme, and
    // "a:b", with a non-numeric port, is left out.
    assertEquals(
      Seq(new HttpHost("es1", 9201, "https"), new HttpHost("es2", 9200, "https")),
      HttpHostParser.parse(" es1:9201   es2 a:b", "https")
    )

  @Test
  def mappingFieldsAreReadOrRefused(): Unit = {
    val fields = Mapping.parse("""{"i":{"mappings":{"properties":{"author":{"properties":{"name":{"type":"text"}}},
        "title":{"type":"text","fields":{"raw":{"type":"keyword"}}}}}}}""").get.head.properties
    assertEquals("object", fields("author").nativeType)
    assertEquals("text", fields("author").properties("name").nativeType)
    assertEquals("keyword", fields("title").fields("raw").nativeType)
    // A property with neither a type nor sub-properties makes the whole parse fail, while author,
    // with properties and no type, is read as "object".
    assertTrue(Mapping.parse("""{"i":{"mappings":{"properties":{"a":{"index":false}}}}}""").isFailure)
    assertEquals("text", GetIndexResponse.parse("""{"indexes":{"i":{"properties":{"a":{"type":"text"}}}}}""").get.indexes("i").properties("a").nativeType)
    // An index entry without mappings fails the type list.
    assertTrue(Mapping.parseTypeList("""{"i":{"settings":{}}}""").isFailure)
  }
}

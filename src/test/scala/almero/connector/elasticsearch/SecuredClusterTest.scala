/*
 * Connects to the 7 node through an HTTPS and basic-auth front, whose address, credentials and
 * trust store folder come from the ES_FRONT_* variables. sys.env throws when the class is built if
 * any of them is missing. Each case assembles its property list for the shared connect helper,
 * where later values replace earlier ones.
 */
package almero.connector.elasticsearch

import almero.connector.elasticsearch.ElasticsearchConnectorFactory._
import almero.connector.elasticsearch.ElasticsearchConnectorTest.connect
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

import scala.util.Try

/** Through the TLS and basic-auth front of stubs/tls-front, in front of the 7.10 node. */
class SecuredClusterTest {
  private val front = sys.env("ES_FRONT_NODES")
  private val credentials = Seq(User -> sys.env("ES_FRONT_USER"), Password -> sys.env("ES_FRONT_PASSWORD"))

  /** The pkcs12 store is read with its password, the jks store with none. */
  private def trustStore(storeType: String) =
    // The store file is truststore.<type> in the given folder, so for "jks" that is
    // <folder>/truststore.jks, with no password entry.
    Seq(TrustStoreType -> storeType, TrustStorePath -> s"${sys.env("ES_FRONT_TRUST_STORES")}/truststore.$storeType") ++
      (if (storeType == "pkcs12") Seq(TrustStorePassword -> "changeit") else Nil)

  @ParameterizedTest
  @ValueSource(strings = Array("pkcs12", "jks"))
  def httpsWithATrustStoreAndCredentialsRunsTheInventory(storeType: String): Unit = {
    // Protocol -> "https" replaces the default "http" that connect puts first.
    val connector = connect(front, Seq(Protocol -> "https") ++ trustStore(storeType) ++ credentials: _*).get.asInstanceOf[ElasticsearchConnector]
    try {
      assertEquals(7, connector.esClient.version.majorVersion)
      assertTrue(connector.inventory().isSuccess)
    } finally connector.close()
  }

  @Test
  def aWrongPasswordAnUntrustedCertificateOrAMissingTrustStoreFails(): Unit = {
    // The wrong password comes after credentials, so it replaces the right one, and the failure
    // must mention 401.
    val wrongPassword = connect(front, Seq(Protocol -> "https") ++ trustStore("pkcs12") ++ credentials :+ (Password -> "wrong"): _*)
    assertTrue(wrongPassword.failed.get.getMessage.contains("401"), wrongPassword.toString)
    // Without any trust store, the front's certificate is expected to be refused with an
    // SSLException.
    assertTrue(connect(front, (Protocol -> "https") +: credentials: _*).failed.get.isInstanceOf[javax.net.ssl.SSLException])
    // A trust store file that does not exist must give a Failure from connect, not an exception.
    assertTrue(Try(connect(front, Protocol -> "https", TrustStoreType -> "pkcs12", TrustStorePath -> "missing.pkcs12")).get.isFailure)
  }
}

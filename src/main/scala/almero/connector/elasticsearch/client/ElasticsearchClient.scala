package almero.connector.elasticsearch.client

import org.apache.http.auth.{AuthScope, UsernamePasswordCredentials}
import org.apache.http.entity.ContentType
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder
import org.apache.http.ssl.SSLContexts
import org.apache.http.util.EntityUtils
import org.apache.http.HttpHost
import org.elasticsearch.client.{Request, RequestOptions, Response, RestClient}
import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Done
import almero.connector.libs.scala.Extensions._
import almero.connector.elasticsearch.{ElasticsearchConnectorFactory, IllegalOperationException}
import almero.connector.source.PropertyValues

import java.nio.file.{Files, Paths}
import java.security.KeyStore
import scala.util.{Failure, Try}

/**
 * A low level Elasticsearch client
 *
 * @param version    the server version
 * @param restClient the low level rest client provided by Elastic
 */
class ElasticsearchClient(val version: EsVersion, val restClient: RestClient) extends AutoCloseable {

  import ElasticsearchClient.GET

  override def close(): Unit = restClient.close()

  /**
   * Wraps the call so that I/O errors, and the ResponseException the low level client throws for
   * error status codes, become a Failure instead of escaping.
   */
  private def performRequest(request: Request): Try[Response] = Try(restClient.performRequest(request))

  /**
   * List the indices.
   *
   * @return the list of indices or a failure
   */
  def listIndex(): Try[Seq[String]] = {
    val request = new Request(GET, "/_cat/indices")
    val options = RequestOptions.DEFAULT.toBuilder
    // The _cat endpoints answer with a plain-text table unless JSON is requested, and Json.parse
    // expects JSON.
    options.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType)
    request.setOptions(options)

    for (
      response <- performRequest(request);
      indexList <- Json.parse[Seq[CatIndicesIndex]](response.getEntity)
    ) yield indexList.map(_.index)
  }

  /**
   * List the types of an index.
   *
   * Note: This method is not supported when the server version has no types.
   *
   * @param index the index to search for types
   * @return the list of types or a failure
   */
  def listType(index: String): Try[Seq[String]] = {
    // The same /_mappings response is read as a list of types here, but as mappings in
    // mapping(index), so the version check decides how the body is parsed.
    if (version.hasTypes) {
      val request = new Request(GET, s"/$index/_mappings")
      for (
        response <- performRequest(request);
        typeList <- Mapping.parseTypeList(EntityUtils.toString(response.getEntity))
      ) yield typeList
    } else {
      Failure(new IllegalOperationException(s"Types are not supported in Elasticsearch $version"))
    }
  }

  /**
   * Get the mappings of an index.
   *
   * Note: This method is not supported when the server version has types, use [[ElasticsearchClient.mapping(index, type)]] instead,
   * and obtain types from [[ElasticsearchClient.listType]].
   *
   * @param index the index name.
   * @return the mappings or a failure.
   */
  def mapping(index: String): Try[Seq[Mapping]] = {
    if (!version.hasTypes) {
      val request = new Request(GET, s"/$index/_mappings")
      for (
        response <- performRequest(request);
        mappingList <- Mapping.parse(EntityUtils.toString(response.getEntity))
      ) yield mappingList
    } else {
      Failure(new IllegalOperationException(s"Type is required to get mapping from Elasticsearch $version"))
    }
  }

  /**
   * Get the mappings of an index for a type.
   *
   * Note: This method is not supported when the server version has no types, use [[ElasticsearchClient.mapping(index)]] instead.
   *
   * @param index      the index name.
   * @param esType     the type name.
   * @return the mappings or a failure.
   */
  def mapping(index: String, esType: String): Try[Seq[Mapping]] = {
    if (version.hasTypes) {
      val request = new Request(GET, s"/$index/_mappings/$esType")

      for (
        response <- performRequest(request);
        mappingList <- Mapping.parse(esType, EntityUtils.toString(response.getEntity))
      ) yield mappingList
    } else {
      Failure(new IllegalOperationException(s"Types are not supported in Elasticsearch $version"))
    }
  }

  /**
   * Obtain the stats of an index.
   *
   * @param index the index name.
   * @return the raw stats or a failure.
   */
  def stats(index: String): Try[IndexStats] = {
    val request = new Request(GET, s"/$index/_stats")
    for (
      response <- performRequest(request);
      indexStats <- Json.parse[IndexStats](response.getEntity)
    ) yield indexStats
  }

  /**
   * Load the stats about an index.
   *
   * Note: this method is not supported when the server version has types, use [[ElasticsearchClient.profile(index, type)]] instead.
   *
   * @param index the index name.
   * @return the index statistics or a failure.
   */
  def profile(index: String): Try[DataStats] = {
    if (!version.hasTypes) {
      val request = new Request(GET, s"/$index/_search")

      for {
        profileQuery <- Try(ProfileQuery.build(version))
        // Sets the body as a side effect before performRequest runs, so the request must not be
        // sent before this step.
        _ = request.setEntity(Json.entity(profileQuery))
        response <- performRequest(request)
        dataStats <- Json.parse[DataStats](response.getEntity)
      } yield dataStats

    } else {
      Failure(new IllegalOperationException(s"Type is required to get mapping from Elasticsearch $version"))
    }
  }

  /**
   * Load the stats about an index and type.
   *
   * Note: this method is not supported when the server version has no types, use [[ElasticsearchClient.profile(index)]] instead.
   *
   * @param index      the index name.
   * @param esType     the type name.
   * @return the stats or a failure.
   */
  def profile(index: String, esType: String): Try[DataStats] = {
    if (version.hasTypes) {
      val request = new Request(GET, s"/$index/$esType/_search")

      for {
        // Starting from a Try means the `=` steps below run inside map, so an exception from
        // ProfileQuery.build or setEntity becomes a Failure rather than being thrown.
        _ <- Try(Done)
        profileQuery = ProfileQuery.build(version)
        _ = request.setEntity(Json.entity(profileQuery))
        response <- performRequest(request)
        dataStats <- Json.parse[DataStats](response.getEntity)
      } yield dataStats
    } else {
      Failure(new IllegalOperationException(s"Types are not supported in Elasticsearch $version"))
    }

  }
}

object ElasticsearchClient {

  val GET = "GET"

  private val Logger = LoggerFactory.getLogger(classOf[ElasticsearchClient])

  /**
   * Connect to an elasticsearch cluster.
   *
   * @return the client or a `Failure`.
   */
  def connect(connectionInfo: PropertyValues): Try[ElasticsearchClient] = {
    Logger.info(s"connect to elasticsearch cluster ${connectionInfo(ElasticsearchConnectorFactory.Nodes)}")

    // Every client is built with a known server version, which the type-dependent methods rely on;
    // if the version cannot be read, connect closes the rest client and returns a Failure.
    for (
      restClient <- openRestClient(connectionInfo);
      version <- loadVersion(restClient).onFailure(_ => restClient.close())
    ) yield new ElasticsearchClient(version, restClient)
  }

  /** Load the elasticsearch server version */
  private def loadVersion(restClient: RestClient): Try[EsVersion] = {
    val request = new Request(GET, "/")

    for (
      response <- Try(restClient.performRequest(request));
      welcome <- Json.parse[Info](response.getEntity);
      version <- EsVersion(welcome.version.number)
    ) yield version
  }

  /** Load the rest client */
  private def openRestClient(connectionInfo: PropertyValues): Try[RestClient] = Try(for (
    nodesConfig <- connectionInfo(ElasticsearchConnectorFactory.Nodes);
    protocol <- connectionInfo(ElasticsearchConnectorFactory.Protocol);
    nodes = HttpHostParser.parse(nodesConfig, protocol)
  ) yield {
    val builder = RestClient.builder(nodes.toArray[HttpHost]: _*)
    val callbacks = Vector(
      prepareAuthenticationCallback(connectionInfo),
      prepareTlsCallback(connectionInfo)
    ).flatten

    // With no credentials and no trust store, the builder's default HTTP client configuration is
    // left untouched.
    if (callbacks.nonEmpty) {
      builder.setHttpClientConfigCallback { httpClientBuilder =>
        // Both callbacks mutate the same builder, authentication first, then TLS.
        callbacks.foreach(c => c(httpClientBuilder))
        httpClientBuilder
      }
    }

    builder.build()
  }).flatMap(_.toTry)

  /** Load the authentication callback if configured */
  private def prepareAuthenticationCallback(connectionInfo: PropertyValues): Option[HttpAsyncClientBuilder => HttpAsyncClientBuilder] = {
    // Authentication is configured only when both user and password are present; one without the
    // other means no credentials at all.
    for (
      user <- connectionInfo(ElasticsearchConnectorFactory.User);
      password <- connectionInfo(ElasticsearchConnectorFactory.Password)
    ) yield {
      val credentialsProvider = new BasicCredentialsProvider()
      // AuthScope.ANY offers these credentials to every host and realm the client talks to.
      credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password))

      (httpClientBuilder: HttpAsyncClientBuilder) => {
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
      }
    }
  }

  /** Load the TLS callback if configured */
  private def prepareTlsCallback(connectionInfo: PropertyValues): Option[HttpAsyncClientBuilder => HttpAsyncClientBuilder] = {
    // TLS is configured only when both trust store type and path are set; the password is
    // optional.
    for (
      trustStoreType <- connectionInfo(ElasticsearchConnectorFactory.TrustStoreType);
      trustStorePath <- connectionInfo(ElasticsearchConnectorFactory.TrustStorePath).map(Paths.get(_))
    ) yield {
      val truststore = KeyStore.getInstance(trustStoreType)
      val trustStorePassword = connectionInfo(ElasticsearchConnectorFactory.TrustStorePassword)
      // The store is read once here, not per request. With no password, null is passed, so the
      // store is loaded without an integrity check.
      Files.newInputStream(trustStorePath).use(is => truststore.load(is, trustStorePassword.map(_.toCharArray).orNull))

      // A null trust strategy means server certificates are verified against the loaded store,
      // with no extra acceptance rule.
      val sslContext = SSLContexts.custom.loadTrustMaterial(truststore, null).build()

      (httpClientBuilder: HttpAsyncClientBuilder) => {
        httpClientBuilder.setSSLContext(sslContext)
      }
    }
  }
}

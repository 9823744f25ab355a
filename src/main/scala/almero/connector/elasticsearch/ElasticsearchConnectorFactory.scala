/*
 * Declares the Elasticsearch connector's settings and assembles them into the connector
 * description the host reads. The companion object defines each connection field (protocol, nodes,
 * TLS trust store, credentials, index partition pattern) and two per-dataset technical metadata
 * properties, each under a fixed UUID. The factory groups these into a Connection, Authentication
 * and Options form, adds capability flags checked against ElasticsearchConnector, and builds that
 * configuration once per instance. newConnector opens a client from the supplied values and
 * creates a connector only if that succeeds.
 */
package almero.connector.elasticsearch

import java.util.UUID

import almero.connector._
import almero.connector.config.ConfigPropertyKey
import almero.connector.elasticsearch.client.ElasticsearchClient
import almero.connector.source._
import almero.connector.source.SourcePropertyId.propertyIdFromUUID
import almero.connector.spi.{DatastorageConnector, DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}

import scala.util.Try

object ElasticsearchConnectorFactory {
  /**
   * Its name also becomes the form's name in configuration below.
   */
  val connectorId: ConnectorId = ConnectorId("Elasticsearch")

  val Protocol: EnumSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.requiredEnum(
    id = UUID.fromString("35c449bc-0084-468f-99e9-5abb52155743"),
    key = ConfigPropertyKey("connection.protocol"),
    label = "Protocol",
    Seq("https", "http")
  )

  /**
   * Required free-text field; its label asks for several node addresses separated by spaces, each
   * with an optional port.
   */
  val Nodes: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.requiredString(
    id = UUID.fromString("fe72a12f-99ab-4438-a461-4fc24b6f47f7"),
    key = ConfigPropertyKey("connection.nodes"),
    label = "Host nodes (list of space separated uri, eg: \"es1.corp.example:9200 es2.corp.example\")",
  )

  /**
   * Unlike Protocol and Nodes, the trust store fields use the non-required builders, so a
   * connection can be saved with them empty.
   */
  val TrustStoreType: EnumSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.enumeration(
    id = UUID.fromString("61f6a321-10b0-4032-8a05-7a8750f726c8"),
    key = ConfigPropertyKey("tls.trust_store.type"),
    label = "TLS trust store type",
    Seq("pkcs12", "jks")
  )

  val TrustStorePath: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("7a72e662-bf6a-4e8d-a8e4-7f1b93fced5b"),
    key = ConfigPropertyKey("tls.trust_store.path"),
    label = "TLS trust store path",
  )

  /**
   * Built with the password builder, not the string one, giving it its own property type.
   */
  val TrustStorePassword: PasswordSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.password(
    id = UUID.fromString("b6385cfb-563d-44d6-8a5f-eaadc311c56a"),
    key = ConfigPropertyKey("tls.trust_store.password"),
    label = "TLS trust store password",
  )

  /**
   * The credentials are also optional, like the trust store fields.
   */
  val User: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("27d94ec3-64ad-4233-98d9-87b3aef06421"),
    key = ConfigPropertyKey("connection.username"),
    label = "User",
  )

  val Password: PasswordSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.password(
    id = UUID.fromString("bfbfae0f-bb93-4ae4-8c0a-d9a64942f432"),
    key = ConfigPropertyKey("connection.password"),
    label = "Password",
  )

  val IndexPartitionPattern: StringSourceConnectionConfigurationProperty = SourceConnectionConfigurationProperty.string(
    id = UUID.fromString("a1416536-78b5-4947-8f95-bd4a8abf781c"),
    key = ConfigPropertyKey("inventory.index_partition.pattern"),
    label = "Index Partition Pattern",
  )

  /**
   * Technical metadata is declared per dataset rather than per connection, and these ids are
   * wrapped as SourcePropertyId instead of being passed as raw UUIDs. Index is required, Type is
   * optional.
   */
  val IndexName: StringSourceTechnicalMetadata = SourceTechnicalMetadata.requiredString(
    id = propertyIdFromUUID(UUID.fromString("75783115-08cd-481b-a323-f82471f81f59")),
    name = "Index",
  )

  val TypeName: StringSourceTechnicalMetadata = SourceTechnicalMetadata.string(
    id = propertyIdFromUUID(UUID.fromString("bede2290-7e8b-47c7-97e7-82f82d9787d2")),
    name = "Type",
  )

}

class ElasticsearchConnectorFactory extends DatastorageConnectorFactory {
  import almero.connector.elasticsearch.ElasticsearchConnectorFactory._

  /**
   * A val, so it is built once per factory and the same instance is handed to every connector that
   * newConnector creates.
   */
  val configuration: SourceConnectorConfiguration =
    // Arguments are the settings form, the metadata list with the shared storage profile section
    // appended, the item type, then capability flags derived from ElasticsearchConnector; only the
    // dataset item code supports lineage.
    SourceConnectorConfiguration(
      connectorId,
      SourcePropertyForm(
        id = UUID.fromString("d08c589e-71ce-4c5a-9f91-ae9c6f86453a"),
        connectorId.name,
        Vector(
          SourceSection(
            name = "Connection",
            Vector(
              Protocol,
              Nodes,
              TrustStoreType,
              TrustStorePath,
              TrustStorePassword,
            )
          ),
          SourceSection(
            name = "Authentication",
            Vector(
              User,
              Password
            )
          ),
          SourceSection(
            name = "Options",
            Vector(
              IndexPartitionPattern,
            )
          )
        )
      ),
      Vector(
        IndexName,
        TypeName
      ) ++ CommonProperties.createDbStorageProfileSection(),
      DatasetType,
      SourceConnectorConfiguration.canCollectFingerprint[ElasticsearchConnector],
      SourceConnectorConfiguration.hasInventory[ElasticsearchConnector],
      itemCodesWhichSupportDataLineage = ItemCode.datasetCode.code :: Nil,
      SourceConnectorConfiguration.canSynchronize[ElasticsearchConnector]
    )

  /**
   * If ElasticsearchClient.connect returns a Failure, it is returned unchanged and no connector is
   * built. On success, the client is passed to the connector together with the same connection
   * values and configuration.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector] = {
    ElasticsearchClient
      .connect(connection)
      .map(new ElasticsearchConnector(connection, configuration, _))
  }
}

// Stand-in for the host's connector SDK: what a connector plug-in implements, and how it describes itself.
package almero.connector.spi

import java.lang.reflect.Modifier

import almero.connector.ConnectorId
import almero.connector.source.{ItemType, PropertyValues, SourceItem, SourcePath, SourcePropertyForm, SourceTechnicalMetadata, ZeePath}
import org.pf4j.ExtensionPoint

import scala.reflect.ClassTag
import scala.util.Try

trait DatastorageConnector extends AutoCloseable {
  def inventory(): Try[Iterator[SourcePath]]
}

trait DatasetCollect {
  def extractItems(path: ZeePath): Try[Iterable[SourceItem]]
}

trait DatastorageConnectorFactory extends ExtensionPoint {
  def configuration: SourceConnectorConfiguration

  def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector]
}

final case class ItemCode(code: String)

object ItemCode {
  val datasetCode: ItemCode = ItemCode("dataset")
}

final case class SourceConnectorConfiguration(
    connectorId: ConnectorId,
    form: SourcePropertyForm,
    technicalMetadata: Seq[SourceTechnicalMetadata],
    itemType: ItemType,
    canCollectFingerprint: Boolean,
    hasInventory: Boolean,
    itemCodesWhichSupportDataLineage: Seq[String],
    canSynchronize: Boolean
)

/** A capability is there when the connector class implements the method that serves it. */
object SourceConnectorConfiguration {
  def canCollectFingerprint[C: ClassTag]: Boolean = implements[C]("collectFingerprint")

  def hasInventory[C: ClassTag]: Boolean = implements[C]("inventory")

  def canSynchronize[C: ClassTag]: Boolean = implements[C]("synchronize")

  private def implements[C](method: String)(implicit connector: ClassTag[C]) =
    connector.runtimeClass.getMethods.exists(m => m.getName == method && !Modifier.isAbstract(m.getModifiers))
}

// Stand-in for the host program that loads connector plug-ins: loads the plug-in folder with PF4J, connects with the
// values of a connection file and prints the configuration, the inventory and each extracted item.
// Usage: Host <plug-in folder> <connection file> [dataset path ...]
package almero.connector.host

import java.io.FileInputStream
import java.nio.file.Paths
import java.util.Properties

import almero.connector.source.SourcePropertyId.propertyIdFromUUID
import almero.connector.source.{EnumSourceConnectionConfigurationProperty, PropertyValues, SourceDataset, SourcePropertyValue, ZeePath}
import almero.connector.spi.{DatasetCollect, DatastorageConnector, DatastorageConnectorFactory, SourceConnectorConfiguration}
import org.pf4j.DefaultPluginManager

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Using}

object Host {

  def main(args: Array[String]): Unit = {
    val Array(pluginFolder, connectionFile, paths @ _*) = args
    val connectionFileValues = new Properties()
    Using.resource(new FileInputStream(connectionFile))(connectionFileValues.load)

    val pluginManager = new DefaultPluginManager(Paths.get(pluginFolder))
    pluginManager.loadPlugins()
    pluginManager.startPlugins()
    pluginManager.getExtensions(classOf[DatastorageConnectorFactory]).asScala.foreach { factory =>
      val configuration = factory.configuration
      printConfiguration(configuration)
      val connection = PropertyValues(
        configuration.form.sections.flatMap(_.properties).flatMap { property =>
          Option(connectionFileValues.getProperty(property.key.value)).map(propertyIdFromUUID(property.id) -> SourcePropertyValue(_))
        }: _*
      )
      factory.newConnector(connection, configuration.connectorId.name) match {
        case Failure(e)         => println(s"Connection failed: $e")
        case Success(connector) => Using.resource(connector)(run(_, configuration, paths))
      }
    }
    pluginManager.stopPlugins()
  }

  private def printConfiguration(configuration: SourceConnectorConfiguration): Unit = {
    println(s"Connector ${configuration.connectorId.name}")
    configuration.form.sections.foreach { section =>
      println(s"  Section ${section.name}")
      section.properties.foreach { property =>
        val choices = property match {
          case e: EnumSourceConnectionConfigurationProperty => e.choices.mkString(", choices: ", " | ", "")
          case _                                            => ""
        }
        println(s"    ${property.label} [${property.key.value}]${if (property.required) " required" else ""}$choices")
      }
    }
    println(s"  Technical metadata: ${configuration.technicalMetadata.map(m => m.name + (if (m.required) " (required)" else "")).mkString(", ")}")
    println(s"  Item type: ${configuration.itemType}")
    println(
      s"  Capabilities: canCollectFingerprint=${configuration.canCollectFingerprint} hasInventory=${configuration.hasInventory} " +
        s"canSynchronize=${configuration.canSynchronize} lineage=${configuration.itemCodesWhichSupportDataLineage.mkString(",")}"
    )
  }

  private def run(connector: DatastorageConnector, configuration: SourceConnectorConfiguration, paths: Seq[String]): Unit = {
    val inventory =
      if (paths.nonEmpty) Success(paths.map(p => ZeePath.from(p.split("/").toVector.drop(1)).get))
      else connector.inventory().map(_.map(_.path).toVector)
    inventory match {
      case Failure(e) => println(s"Inventory failed: $e")
      case Success(datasetPaths) =>
        println(s"Inventory: ${datasetPaths.mkString(" ")}")
        val metadataNames = configuration.technicalMetadata.map(m => m.id -> m.name).toMap
        for (path <- datasetPaths) {
          connector.asInstanceOf[DatasetCollect].extractItems(path) match {
            case Failure(e) => println(s"Extract $path failed: $e")
            case Success(items) =>
              items.foreach { case dataset: SourceDataset =>
                println(s"Dataset ${dataset.name.value} at ${dataset.path}")
                dataset.fields.foreach { f =>
                  println(s"  ${f.position} ${f.name.value}: ${f.dataType} (${f.nativeType})${if (f.multiValuated) " multi-valued" else ""}")
                }
                dataset.technicalMetadata.values.foreach { case (id, v) => println(s"  ${metadataNames.getOrElse(id, id.value)}: ${v.value}") }
              }
          }
        }
    }
  }
}

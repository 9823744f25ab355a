/*
 * Loads the packaged plug-in with PF4J from the folder named by the plugin.folder system property,
 * as the host does, and checks that the connector factory is found as an extension and describes
 * itself as expected. Each call to factories builds and starts a fresh plugin manager.
 */
package almero.connector.elasticsearch

import java.nio.file.Paths

import almero.connector.spi.DatastorageConnectorFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.pf4j.DefaultPluginManager

import scala.jdk.CollectionConverters._

/** Loads the packaged plug-in jar as the host does. */
class PluginTest {

  private def factories() = {
    val pluginManager = new DefaultPluginManager(Paths.get(System.getProperty("plugin.folder")))
    pluginManager.loadPlugins()
    pluginManager.startPlugins()
    // The test's own classpath holds the plug-in's classes too: take the extensions of the plug-in alone.
    pluginManager.getExtensions(classOf[DatastorageConnectorFactory], "elasticsearch-connector").asScala.toSeq
  }

  @Test
  def theFactoryIsFoundAsAnExtension(): Unit = {
    // Exactly one extension is expected, or the match throws.
    val Seq(factory) = factories()
    assertEquals(classOf[ElasticsearchConnectorFactory].getName, factory.getClass.getName)
    // Same class name but a different class loader shows that the factory came from the jar, not
    // the test classpath.
    assertNotSame(classOf[ElasticsearchConnectorFactory].getClassLoader, factory.getClass.getClassLoader)
  }

  @Test
  def configurationShowsTheFormMetadataAndCapabilities(): Unit = {
    val configuration = factories().head.configuration
    assertEquals(Seq("Connection", "Authentication", "Options"), configuration.form.sections.map(_.name))
    // Metadata names are expected in this order: index and type first, then the storage profile.
    assertEquals(Seq("Index", "Type", "Data size", "Number of records"), configuration.technicalMetadata.map(_.name))
    // The tuple order is fingerprint, inventory, synchronize, lineage item codes.
    assertEquals(
      (false, true, false, Seq("dataset")),
      (configuration.canCollectFingerprint, configuration.hasInventory, configuration.canSynchronize, configuration.itemCodesWhichSupportDataLineage)
    )
  }
}

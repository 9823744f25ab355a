/*
 * Plugin entry class for pf4j; constructing it only writes a debug log line.
 */
package almero.connector.elasticsearch

import org.pf4j.{Plugin, PluginWrapper}

class ElasticsearchPlugin(wrapper: PluginWrapper) extends Plugin(wrapper) {
  log.debug(s"Plugin almero.connector.elasticsearch created")
}

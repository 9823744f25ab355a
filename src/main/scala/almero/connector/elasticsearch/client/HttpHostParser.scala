package almero.connector.elasticsearch.client

import org.apache.http.HttpHost

object HttpHostParser {
  val HostListPattern = "[^:\\s]+(?::\\d+)?(?:\\s+[^:\\s]+(?::\\d+)?)*".r // Check if it is a valid list of nodes (hostname, hostname:port) separated by spaces
  val HostPattern = "([^:\\s]+)(?::(\\d+))?".r // allows to match : hostname or hostname:port

  /**
    * @param nodes hostname or list of hosts "hostname1 hostname2:port2 hostname3:port3"
    * @param scheme scheme used for every host
    * @return a list of connection information to the given elasticsearch server
    */
  def parse(nodes: String, scheme: String): Seq[HttpHost] =
    nodes
      .split("\\s+")
      .toVector
      .flatMap {
        // Hosts without a port get 9200; tokens that don't match, such as an empty one from
        // leading spaces or "a:b", are dropped.
        case HostPattern(host, port) => Some(new HttpHost(host, Option(port).map(_.toInt).getOrElse(9200), scheme))
        case _ => None
      }

}

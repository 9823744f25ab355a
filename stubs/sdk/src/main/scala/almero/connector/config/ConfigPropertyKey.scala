// Stand-in for the host's connector SDK: the key under which a connection property is configured.
package almero.connector.config

final case class ConfigPropertyKey(value: String)

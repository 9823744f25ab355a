/*
 * Case classes that json4s extraction fills from JSON shaped as version.number.
 */
package almero.connector.elasticsearch.client

final case class Info(version: VersionInfo)

final case class VersionInfo(number: String)

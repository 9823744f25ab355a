/*
 * Parses a version string's leading integer into EsVersion, whose boolean flags compare that major
 * number with fixed thresholds.
 */
package almero.connector.elasticsearch.client

import scala.util.Try

final case class EsVersion private (version: String, majorVersion: Int) {
  val hasTypes: Boolean = majorVersion <= 6
  val indexIsDataset: Boolean = majorVersion >= 6
  val hasTrackTotalHits: Boolean = majorVersion >= 7
}

object EsVersion {
  def apply(version: String): Try[EsVersion] = {
    val components = version.split("\\.", 2)
    // Only text before the first dot must parse: "7.10.2" gives major 7, while "x.1" gives
    // Failure.
    Try(components(0).toInt)
      .map(majorVersion => new EsVersion(version = version, majorVersion = majorVersion))
  }
}

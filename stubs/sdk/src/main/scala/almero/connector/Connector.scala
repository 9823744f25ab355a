// Stand-in for the host's connector SDK: connector identity, the storage profile metadata and path errors.
package almero.connector

import java.util.UUID

import almero.connector.source.SourcePropertyId.propertyIdFromUUID
import almero.connector.source.{LongSourceTechnicalMetadata, SourceTechnicalMetadata, ZeePath}

final case class ConnectorId(name: String)

object CommonProperties {
  val dataSize: LongSourceTechnicalMetadata = storageProfile("Data size")
  val nbRecords: LongSourceTechnicalMetadata = storageProfile("Number of records")

  def createDbStorageProfileSection(): Seq[SourceTechnicalMetadata] = Vector(dataSize, nbRecords)

  private def storageProfile(name: String) =
    LongSourceTechnicalMetadata(propertyIdFromUUID(UUID.nameUUIDFromBytes(name.getBytes("UTF-8"))), name, required = false)
}

class InvalidPathException(val path: ZeePath, message: String) extends Exception(s"$path: $message")

// Stand-in for the host's connector SDK: connection forms, property values, technical metadata, paths and items.
package almero.connector.source

import java.util.UUID

import almero.connector.config.ConfigPropertyKey
import almero.connector.source.SourcePropertyId.propertyIdFromUUID
import almero.connector.source.datatype.DataType

import scala.util.{Failure, Success, Try}

final case class SourcePropertyId(value: UUID)

object SourcePropertyId {
  def propertyIdFromUUID(uuid: UUID): SourcePropertyId = SourcePropertyId(uuid)
}

sealed trait SourcePropertyValue {
  def value: Any
}

object SourcePropertyValue {
  final case class StringValue(value: String) extends SourcePropertyValue
  final case class LongValue(value: Long) extends SourcePropertyValue

  def apply(value: String): SourcePropertyValue = StringValue(value)
  def apply(value: Long): SourcePropertyValue = LongValue(value)
}

final case class PropertyValues(values: Map[SourcePropertyId, SourcePropertyValue]) {
  def ++(other: PropertyValues): PropertyValues = PropertyValues(values ++ other.values)

  /** The value entered for a connection property, looked up by the property's id. */
  def apply(property: SourceConnectionConfigurationProperty): Option[String] =
    values.get(propertyIdFromUUID(property.id)).map(_.value.toString)
}

object PropertyValues {
  val empty: PropertyValues = PropertyValues(Map.empty[SourcePropertyId, SourcePropertyValue])

  def apply(values: (SourcePropertyId, SourcePropertyValue)*): PropertyValues = PropertyValues(values.toMap)
}

sealed trait SourceConnectionConfigurationProperty {
  def id: UUID
  def key: ConfigPropertyKey
  def label: String
  def required: Boolean
}

final case class EnumSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean, choices: Seq[String])
    extends SourceConnectionConfigurationProperty

final case class StringSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty

final case class PasswordSourceConnectionConfigurationProperty(id: UUID, key: ConfigPropertyKey, label: String, required: Boolean)
    extends SourceConnectionConfigurationProperty

object SourceConnectionConfigurationProperty {
  def requiredEnum(id: UUID, key: ConfigPropertyKey, label: String, choices: Seq[String]): EnumSourceConnectionConfigurationProperty =
    EnumSourceConnectionConfigurationProperty(id, key, label, required = true, choices)

  def enumeration(id: UUID, key: ConfigPropertyKey, label: String, choices: Seq[String]): EnumSourceConnectionConfigurationProperty =
    EnumSourceConnectionConfigurationProperty(id, key, label, required = false, choices)

  def requiredString(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = true)

  def string(id: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(id, key, label, required = false)

  def password(id: UUID, key: ConfigPropertyKey, label: String): PasswordSourceConnectionConfigurationProperty =
    PasswordSourceConnectionConfigurationProperty(id, key, label, required = false)
}

final case class SourceSection(name: String, properties: Seq[SourceConnectionConfigurationProperty])

final case class SourcePropertyForm(id: UUID, name: String, sections: Seq[SourceSection])

sealed trait SourceTechnicalMetadata {
  def id: SourcePropertyId
  def name: String
  def required: Boolean
}

final case class StringSourceTechnicalMetadata(id: SourcePropertyId, name: String, required: Boolean) extends SourceTechnicalMetadata

final case class LongSourceTechnicalMetadata(id: SourcePropertyId, name: String, required: Boolean) extends SourceTechnicalMetadata

object SourceTechnicalMetadata {
  def requiredString(id: SourcePropertyId, name: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, name, required = true)

  def string(id: SourcePropertyId, name: String): StringSourceTechnicalMetadata = StringSourceTechnicalMetadata(id, name, required = false)
}

sealed trait ItemType

case object DatasetType extends ItemType

/** A path such as /index/type, made of its parts. */
final case class ZeePath(parts: Seq[ZeePath.Part]) {
  override def toString: String = parts.map(_.value).mkString("/", "/", "")
}

object ZeePath {
  final case class Part(value: String)

  /** Fails on a part that is empty or holds a '/'. */
  def from(parts: Seq[String]): Try[ZeePath] =
    parts.find(p => p.isEmpty || p.contains('/')) match {
      case Some(part) => Failure(new IllegalArgumentException(s"invalid path part '$part' in ${parts.mkString("/")}"))
      case None       => Success(ZeePath(parts.map(Part)))
    }
}

final case class SourcePath(path: ZeePath)

final case class SourceItemName(value: String)

sealed trait SourceItem {
  def name: SourceItemName
  def path: ZeePath
}

final case class SourceDataset(name: SourceItemName, path: ZeePath, fields: Seq[SourceField], technicalMetadata: PropertyValues) extends SourceItem

final case class SourceField(
    key: String,
    name: SourceItemName,
    dataType: DataType,
    nativeType: String,
    position: Int,
    nullable: Boolean,
    multiValuated: Boolean
)

object SourceField {
  def useNameAsKey(name: SourceItemName, dataType: DataType, nativeType: String, position: Int, nullable: Boolean, multiValuated: Boolean): SourceField =
    SourceField(name.value, name, dataType, nativeType, position, nullable, multiValuated)
}

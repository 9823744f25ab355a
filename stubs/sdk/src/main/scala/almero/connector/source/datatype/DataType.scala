// Stand-in for the host's connector SDK: the data types of fields.
package almero.connector.source.datatype

sealed trait DataType

case object StringType extends DataType
case object ByteType extends DataType
case object ShortType extends DataType
case object IntegerType extends DataType
case object LongType extends DataType
case object FloatType extends DataType
case object DoubleType extends DataType
case object BigDecimalType extends DataType
case object BooleanType extends DataType
case object DateType extends DataType
case object BinaryType extends DataType
case object StructType extends DataType
case object MapType extends DataType
case object GeoPointType extends DataType
case object GeoShapeType extends DataType
case object UnknownType extends DataType

object DataType {
  private val numericWidening: Vector[DataType] = Vector(ByteType, ShortType, IntegerType, LongType, FloatType, DoubleType, BigDecimalType)

  /**
   * One type stays itself, numbers widen to the widest of them, and any other mix becomes a
   * string. No type at all is unknown.
   */
  def moreGenericType(types: Seq[DataType]): DataType = types.distinct match {
    case Seq()                                                => UnknownType
    case Seq(single)                                          => single
    case several if several.forall(numericWidening.contains) => several.maxBy(numericWidening.indexOf)
    case _                                                    => StringType
  }
}

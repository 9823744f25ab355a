/*
 * Holds a sequence of index entries, each carrying only its name as a string.
 */
package almero.connector.elasticsearch.client

final case class CatIndicesResponse(indices: Seq[CatIndicesIndex])

final case class CatIndicesIndex(index: String)

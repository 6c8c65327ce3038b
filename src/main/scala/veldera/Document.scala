/*
 * Document is a named entity carrying text, indexed sections and tags, and private indexed lists
 * of documents and images; its companion builds the indexes that parents() queries.
 */
package veldera

import veldera.entity.{EntityIndex, StringIndex}

class Document(var name: String) extends Entity {
  
  private var _text: String = _
  def text: String = _text
  def text_=(text: String): Unit = _text = text
  
  @PType(classOf[Document]) @Indexed var sections: IndexedSeq[Document] = IndexedSeq.empty
  @PType(classOf[String]) @Indexed var tags: List[String] = Nil

  @PType(classOf[Document]) @Indexed private var documents: List[Document] = Nil
  @PType(classOf[Image]) @Indexed private var images: List[Image] = Nil

  def parents(): IndexedSeq[Document] = Document.parents.get(this)
}

object Document {
  /**
   * This index is keyed on the sections field, and parents() passes the current document to its
   * get.
   */
  val parents = EntityIndex[Document, Document]("sections")
  val tags = StringIndex[Document]("tags")
}

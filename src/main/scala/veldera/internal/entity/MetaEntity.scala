package veldera.internal.entity

import java.lang.reflect.{Array => JArray, Field, Modifier}
import veldera.{Entity, Index}
import veldera.entity.ClassIndex

/**
 * A field of an entity class.
 */
class Attribute[K, E](val field: Field) {
  field.setAccessible(true)

  lazy val id: Int = ClassIndex.id(field.getDeclaringClass.getName + "." + field.getName)

  /**
   * Set by the index built on this field.
   */
  var index: Option[Index[_, _ <: Entity]] = None

  def name: String = field.getName

  def get(entity: Entity): Any = field.get(entity)

  def set(entity: Entity, value: Any): Unit = field.set(entity, value)

  override def toString: String = name
}

/**
 * The description of an entity class: its registered id and its fields.
 */
class MetaEntity private (clazz: Class[_]) {
  val id: Int = ClassIndex.id(clazz.getName)

  private val fields = Iterator.iterate[Class[_]](clazz)(_.getSuperclass).takeWhile(_ != classOf[Entity])
    .flatMap(_.getDeclaredFields).filterNot(field => Modifier.isStatic(field.getModifiers) || field.getName.contains("$"))
    .map(new Attribute[Any, Entity](_)).toList

  /**
   * The fields that Serial can write.
   */
  val attributes: List[Attribute[Any, Entity]] = fields.filter(attribute => MetaEntity.serialTypes(attribute.field.getType))

  def attribute(id: Int): Option[Attribute[Any, Entity]] = attributes.find(_.id == id)

  def findAttribute(name: String): Option[Attribute[Any, Entity]] = fields.find(_.name == name)

  private[entity] def indexed = fields.filter(_.index.isDefined)

  /**
   * A new instance made with the constructor's parameters at their default values (null, 0, false).
   */
  def newInstance(): Entity = {
    val constructor = clazz.getDeclaredConstructors.head
    constructor.setAccessible(true)
    constructor.newInstance(constructor.getParameterTypes.map(parameter => JArray.get(JArray.newInstance(parameter, 1), 0)): _*).asInstanceOf[Entity]
  }
}

object MetaEntity {
  /**
   * The Entity id field.
   */
  val id = new Attribute[Long, Entity](classOf[Entity].getDeclaredField("id"))

  private val serialTypes = Set[Class[_]](classOf[Int], classOf[Long], classOf[Float], classOf[Double], classOf[Boolean], classOf[String])

  private var byClass = Map[Class[_], MetaEntity]()

  def getByClass[E](clazz: Class[_]): MetaEntity = synchronized {
    byClass.getOrElse(clazz, {
      val metaEntity = new MetaEntity(clazz)
      byClass += clazz -> metaEntity
      // the companion declares the class's indexes
      try Class.forName(clazz.getName + "$", true, clazz.getClassLoader) catch { case _: ClassNotFoundException => }
      metaEntity
    })
  }

  def getByEntity(entity: Entity): MetaEntity = getByClass(entity.getClass)

  def getById(id: Int): Option[MetaEntity] = ClassIndex.name(id).map(name => getByClass(Class.forName(name)))

  private[entity] def all: Iterable[MetaEntity] = synchronized(byClass.values)
}

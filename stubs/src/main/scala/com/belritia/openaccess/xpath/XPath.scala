// Stand-in for the OpenAccess client library: paths to the items of a gateway's directory, in the form
// /geneos/gateway[(@name="G")]/directory/probe[(@name="P")]/managedEntity[(@name="E")]/sampler[(@name="S")][(@type="T")]/dataview[(@name="V")]
package com.belritia.openaccess.xpath

/** One level of a path; a null name (or type) stands for any. */
case class Step(name: String, `type`: String = null)

class XPath private[xpath] (steps: Map[String, Step]) {
  /** The step at the level ("gateway", "probe", "managedEntity", "sampler" or "dataview"), or null. */
  def step(level: String): Step = steps.getOrElse(level, null)

  def gateway: Step = step("gateway")
  def probe: Step = step("probe")
  def entity: Step = step("managedEntity")
  def sampler: Step = step("sampler")
  def view: Step = step("dataview")

  override def toString: String = "/geneos" + XPath.levels.filter(steps.contains).map { level =>
    val step = steps(level)
    (if (level == "probe") "/directory/" else "/") + level +
      Seq("name" -> step.name, "type" -> step.`type`).collect {
        case (attribute, value) if value != null => s"""[(@$attribute="${value.replace("\\", "\\\\").replace("\"", "\\\"")}")]"""
      }.mkString
  }.mkString
}

object XPath {
  val levels = List("gateway", "probe", "managedEntity", "sampler", "dataview")
}

/** Sets the levels of a path in place; the levels left out above the deepest one stand for any. */
class XPathBuilder private[xpath] () {
  private var steps = Map[String, Step]()

  private[xpath] def set(level: String, name: String, `type`: String = null): XPathBuilder = {
    steps += level -> Step(name, `type`)
    this
  }

  def gateway(name: String): XPathBuilder = set("gateway", name)
  def gateway: XPathBuilder = set("gateway", null)
  def probe(name: String): XPathBuilder = set("probe", name)
  def probe: XPathBuilder = set("probe", null)
  def entity(name: String): XPathBuilder = set("managedEntity", name)
  def entity: XPathBuilder = set("managedEntity", null)
  def sampler(name: String, `type`: String): XPathBuilder = set("sampler", name, `type`)
  def sampler: XPathBuilder = set("sampler", null)
  def view(name: String): XPathBuilder = set("dataview", name)
  def view: XPathBuilder = set("dataview", null)

  def build(): XPath = {
    val depth = XPath.levels.lastIndexWhere(steps.contains)
    new XPath(XPath.levels.take(depth + 1).map(level => level -> steps.getOrElse(level, Step(null))).toMap)
  }
}

object XPathBuilder {
  def xpath(): XPathBuilder = new XPathBuilder
}

object XPathParser {
  /** Reads the text that XPath.toString writes. */
  def parse(text: String): XPath = {
    val builder = new XPathBuilder
    var i = 0
    def expect(token: String): Unit = {
      require(text.startsWith(token, i), s"Expected '$token' at $i in xpath $text")
      i += token.length
    }
    def until(stop: Char => Boolean): String = {
      val start = i
      while (i < text.length && !stop(text(i))) i += 1
      text.substring(start, i)
    }
    while (i < text.length) {
      expect("/")
      val element = until(c => c == '/' || c == '[')
      var attributes = Map[String, String]()
      while (i < text.length && text(i) == '[') {
        expect("[(@")
        val attribute = until(_ == '=')
        expect("=\"")
        val value = new StringBuilder
        while (i < text.length && text(i) != '"') {
          if (text(i) == '\\') i += 1
          value += text(i)
          i += 1
        }
        expect("\")]")
        attributes += attribute -> value.toString
      }
      if (XPath.levels.contains(element))
        builder.set(element, attributes.get("name").orNull, attributes.get("type").orNull)
      else
        require(element == "geneos" || element == "directory", s"Unknown element '$element' in xpath $text")
    }
    builder.build()
  }
}

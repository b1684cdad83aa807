package app.git

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** Reads a `uiautomator dump` (Android's UI hierarchy as XML). */
object UiHierarchyParser {

    /** A node's bounds in screen pixels. */
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** One `node` element of the dump. */
    data class Node(
        val className: String,
        val text: String,
        val resourceId: String,
        val contentDescription: String,
        val isClickable: Boolean,
        val isEnabled: Boolean,
        val isChecked: Boolean,
        val bounds: Bounds,
    )

    /** The dump's [nodes], in document order. */
    data class Hierarchy(val nodes: List<Node>)

    private val boundsPattern = Regex("""\[(-?\d+),(-?\d+)]\[(-?\d+),(-?\d+)]""")

    /** Every `node` of [xml] in document order; bounds that don't read as `[l,t][r,b]` are all 0. */
    fun parse(xml: String): Hierarchy {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val elements = document.getElementsByTagName("node")
        return Hierarchy((0 until elements.length).map { node(elements.item(it) as Element) })
    }

    /** Whether [bounds] cover any area. */
    fun hasArea(bounds: Bounds): Boolean = bounds.right > bounds.left && bounds.bottom > bounds.top

    private fun node(element: Element): Node {
        val b = boundsPattern.matchEntire(element.getAttribute("bounds"))?.groupValues?.drop(1)?.map(String::toInt)
        return Node(
            className = element.getAttribute("class"),
            text = element.getAttribute("text"),
            resourceId = element.getAttribute("resource-id"),
            contentDescription = element.getAttribute("content-desc"),
            isClickable = element.getAttribute("clickable") == "true",
            isEnabled = element.getAttribute("enabled") == "true",
            isChecked = element.getAttribute("checked") == "true",
            bounds = b?.let { Bounds(left = it[0], top = it[1], right = it[2], bottom = it[3]) } ?: Bounds(0, 0, 0, 0),
        )
    }
}

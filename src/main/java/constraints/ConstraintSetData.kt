package constraints

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import org.xmlpull.v1.XmlPullParser

/** One constraint set: the entries of its views, by view id. */
class ConstraintSetData {
    @JvmField val constraints = HashMap<Int, ConstraintEntry>()

    companion object {
        /** A new entry for the tag's view; an override entry holds only the attributes the tag lists. */
        @JvmStatic
        fun fromAttributes(context: Context, attributes: AttributeSet, override: Boolean): ConstraintEntry {
            val entry = ConstraintEntry()
            for (index in 0 until attributes.attributeCount) {
                // An "id" attribute sets the entry's view id. Without one, viewId stays 0.
                if (attributes.getAttributeName(index) == "id") entry.viewId = resolveId(context, attributes.getAttributeValue(index))
            }
            // Copies every attribute of the tag, id included, into the layout group as raw
            // strings.
            entry.layout.fill(context, attributes)
            return entry
        }

        /** "@+id/name" through the resources, otherwise the digits after the first character ("@2131230890"). */
        private fun resolveId(context: Context, value: String): Int =
            if ("/" in value) context.resources.getIdentifier(value.substringAfter('/'), "id", context.packageName)
            else value.substring(1).toInt()
    }
}

class ConstraintEntry {
    @JvmField var viewId = 0
    @JvmField val layout = AttributeGroup()
    @JvmField val propertySet = AttributeGroup()
    @JvmField val transform = AttributeGroup()
    @JvmField val motion = AttributeGroup()
    @JvmField val customAttributes = HashMap<String, Any?>()
}

/** The attributes of one group of a constraint (layout, property set, transform or motion), by name. */
class AttributeGroup {
    @JvmField var isGuideline = false
    @JvmField var helperType = 0
    @JvmField val values = HashMap<String, String>()

    fun fill(context: Context, attributes: AttributeSet) {
        // Values stay unparsed strings. A repeated name keeps the last value read.
        for (index in 0 until attributes.attributeCount) values[attributes.getAttributeName(index)] = attributes.getAttributeValue(index)
    }
}

object CustomAttributeParser {
    /**
     * The order must match the TypedValue unit constants: px 0, dip 1, sp 2, pt 3, in 4, mm 5.
     */
    private val dimensionUnits = listOf("px", "dip", "sp", "pt", "in", "mm")

    /** Stores the current CustomAttribute or CustomMethod tag's typed value under its attribute (or method) name. */
    @JvmStatic
    fun parse(context: Context, parser: XmlPullParser, target: HashMap<String, Any?>) {
        var name: String? = null
        var value: Any? = null
        for (index in 0 until parser.attributeCount) {
            val text = parser.getAttributeValue(index)
            when (parser.getAttributeName(index)) {
                "attributeName" -> name = text
                "methodName" -> { name = text; value = text }
                "customColorValue" -> value = Color.parseColor(text)
                "customIntegerValue" -> value = text.toInt()
                "customFloatValue" -> value = text.toFloat()
                "customStringValue" -> value = text
                "customBoolean" -> value = text.toBoolean()
                "customDimension", "customPixelDimension" -> {
                    // "12.5dp" splits into the number "12.5" and the unit "dp". Text with no
                    // digit, dot or minus makes find return null, and !! throws.
                    val match = Regex("([-0-9.]+)([a-z]*)").find(text)!!
                    // "dp" becomes "dip". An empty or unknown unit gives index -1, which is raised
                    // to 0 (px). "16dp" is 16 times the display density.
                    val unit = dimensionUnits.indexOf(match.groupValues[2].replace("dp", "dip")).coerceAtLeast(0)
                    value = TypedValue.applyDimension(unit, match.groupValues[1].toFloat(), context.resources.displayMetrics)
                }
            }
        }
        // With no attributeName or methodName nothing is stored. A name with no recognized value
        // stores null, and when several value attributes appear, the last one wins.
        if (name != null) target[name] = value
    }
}

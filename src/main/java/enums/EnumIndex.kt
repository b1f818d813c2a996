/*
 * Returns an enum value's zero-based position in declaration order.
 */
package enums

object EnumIndex {
    fun ordinalOf(value: Enum<*>) = value.ordinal
}

package ordinals

/** Enum values kept as ints 1..count. */
object IntEnums {
    @JvmStatic
    fun values(count: Int): IntArray = IntArray(count) { it + 1 }

    /**
     * Inverse of values: value 1 has ordinal 0.
     */
    @JvmStatic
    fun ordinal(value: Int): Int = value - 1
}

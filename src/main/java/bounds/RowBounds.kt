package bounds

/** The inclusive row range of a barcode column. */
class RowBounds(@JvmField val minRow: Int, @JvmField val maxRow: Int) {
    /**
     * Copies both bounds of other into a new instance.
     */
    constructor(other: RowBounds) : this(other.minRow, other.maxRow)
}

/*
 * Holds the four values that text measuring uses; the second constructor copies them from a
 * platform PrecomputedText.Params.
 */
package precomputed

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

/** Text-measuring parameters: paint, text direction, break strategy and hyphenation frequency. */
class TextParams(
    @JvmField val textPaint: TextPaint,
    @JvmField val textDirection: TextDirectionHeuristic,
    @JvmField val breakStrategy: Int,
    @JvmField val hyphenationFrequency: Int,
) {
    /**
     * PrecomputedText.Params exists only from API level 28, so this constructor can run only
     * there.
     */
    constructor(params: PrecomputedText.Params) :
        this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency)
}

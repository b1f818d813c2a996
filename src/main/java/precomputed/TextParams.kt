package precomputed

import android.text.PrecomputedText
import android.text.TextDirectionHeuristic
import android.text.TextPaint

/** Text-measuring parameters; [wrapped] is the platform object they came from (API 28+), if any. */
class TextParams(
    @JvmField val textPaint: TextPaint,
    @JvmField val textDirection: TextDirectionHeuristic,
    @JvmField val breakStrategy: Int,
    @JvmField val hyphenationFrequency: Int,
) {
    @JvmField var wrapped: PrecomputedText.Params? = null

    constructor(params: PrecomputedText.Params) :
        this(params.textPaint, params.textDirection, params.breakStrategy, params.hyphenationFrequency) {
        wrapped = params
    }
}

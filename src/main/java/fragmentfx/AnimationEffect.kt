/*
 * Links an animation effect to the callback told when it finishes.
 */
package fragmentfx

class AnimationEffect(@JvmField val info: EffectInfo)

class EffectInfo(@JvmField val callback: EffectCallback)

fun interface EffectCallback {
    fun onEffectFinished(effect: AnimationEffect)
}

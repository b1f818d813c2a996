package fragmentfx

class AnimationEffect(@JvmField val info: EffectInfo)

class EffectInfo(@JvmField val callback: EffectCallback)

interface EffectCallback {
    fun onEffectFinished(effect: AnimationEffect)
}

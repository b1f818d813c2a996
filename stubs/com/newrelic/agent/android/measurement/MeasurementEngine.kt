// Stand-in for the New Relic agent's measurement engine: its obfuscated step records what it was given.
package com.newrelic.agent.android.measurement

import com.newrelic.agent.android.activity.NamedActivity

class MeasurementPool

class MeasurementEngine {
    @JvmField
    val received = ArrayList<Pair<NamedActivity?, MeasurementPool?>>()

    companion object {
        @JvmStatic
        fun a(engine: MeasurementEngine?, activity: NamedActivity?, pool: MeasurementPool?) {
            engine!!.received.add(Pair(activity, pool))
        }
    }
}

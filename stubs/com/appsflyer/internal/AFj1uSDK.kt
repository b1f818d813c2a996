// Stand-in for the AppsFlyer SDK's obfuscated internal steps: each records what it was given on the instance.
package com.appsflyer.internal

import android.content.Context
import android.content.Intent

class AFb1rSDK {
    @JvmField
    val received = ArrayList<List<Any?>>()

    companion object {
        @JvmStatic
        fun f(instance: AFb1rSDK?, context: Context?, intent: Intent?) {
            instance!!.received.add(listOf(context, intent))
        }
    }
}

class AFd1iSDK {
    @JvmField
    val received = ArrayList<List<Any?>>()

    companion object {
        @JvmStatic
        fun a(instance: AFd1iSDK?, error: Throwable?, message: String?) {
            instance!!.received.add(listOf(error, message))
        }
    }
}

class AFi1eSDK

class AFj1uSDK {
    @JvmField
    val received = ArrayList<AFi1eSDK?>()

    companion object {
        /** Records [task], then runs [continuation]. */
        @JvmStatic
        fun e(instance: AFj1uSDK?, task: AFi1eSDK?, continuation: Runnable?) {
            instance!!.received.add(task)
            continuation?.run()
        }
    }
}

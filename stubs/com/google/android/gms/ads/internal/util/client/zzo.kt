// Stand-in for the Google Mobile Ads SDK's internal logger; it keeps every message it logs.
package com.google.android.gms.ads.internal.util.client

import android.util.Log

object zzo {
    @JvmField val messages = ArrayList<String>()

    @JvmStatic
    fun zze(message: String) {
        messages.add(message)
        Log.d("Ads", message)
    }

    @JvmStatic
    fun zzj(message: String) {
        messages.add(message)
        Log.w("Ads", message)
    }
}

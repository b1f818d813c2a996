// Stand-in for the Google Mobile Ads SDK's network-request error listener and error.
package com.google.android.gms.internal.ads

interface zzapq {
    fun zza(error: zzapv)
}

class zzapv(message: String?) : Exception(message)

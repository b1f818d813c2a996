// Stand-in for the Google Mobile Ads SDK's custom-event native listener and adapter.
package com.google.android.gms.ads.mediation.customevent

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper

interface CustomEventNativeListener {
    fun onAdFailedToLoad(errorCode: Int)
    fun onAdFailedToLoad(error: AdError)
    fun onAdClicked()
    fun onAdClosed()
    fun onAdImpression()
    fun onAdLeftApplication()
    fun onAdLoaded(mapper: UnifiedNativeAdMapper)
    fun onAdOpened()
}

class CustomEventAdapter

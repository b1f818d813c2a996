// Stand-in for the Google Mobile Ads SDK's mediation native listener; it records each call it gets.
package com.google.android.gms.ads.mediation

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter

/**
 * A class that records calls, unlike the SDK, where this is an interface.
 */
class MediationNativeListener {
    /** One entry per call: the method name, then its arguments. */
    @JvmField val calls = ArrayList<List<Any?>>()

    fun onAdFailedToLoad(adapter: CustomEventAdapter, errorCode: Int) { calls.add(listOf("onAdFailedToLoad", adapter, errorCode)) }
    fun onAdFailedToLoad(adapter: CustomEventAdapter, error: AdError) { calls.add(listOf("onAdFailedToLoad", adapter, error)) }
    fun onAdClicked(adapter: CustomEventAdapter) { calls.add(listOf("onAdClicked", adapter)) }
    fun onAdClosed(adapter: CustomEventAdapter) { calls.add(listOf("onAdClosed", adapter)) }
    fun onAdImpression(adapter: CustomEventAdapter) { calls.add(listOf("onAdImpression", adapter)) }
    fun onAdLeftApplication(adapter: CustomEventAdapter) { calls.add(listOf("onAdLeftApplication", adapter)) }
    fun onAdLoaded(adapter: CustomEventAdapter, mapper: UnifiedNativeAdMapper) { calls.add(listOf("onAdLoaded", adapter, mapper)) }
    fun onAdOpened(adapter: CustomEventAdapter) { calls.add(listOf("onAdOpened", adapter)) }
}

class UnifiedNativeAdMapper

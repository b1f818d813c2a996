// Stand-in for the Google Mobile Ads SDK's ad error value.
package com.google.android.gms.ads

class AdError(val code: Int, val message: String, val domain: String)

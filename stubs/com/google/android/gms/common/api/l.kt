// Stand-in for Google Play services' API client settings (obfuscated name).
package com.google.android.gms.common.api

import android.os.Looper
import com.bumptech.glide.ApiExceptionMapper

class l(@JvmField val mapper: ApiExceptionMapper, @JvmField val looper: Looper)

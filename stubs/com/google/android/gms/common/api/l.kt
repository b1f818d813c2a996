// Stand-in for Google Play services' API client settings (obfuscated name).
package com.google.android.gms.common.api

import android.os.Looper
import com.bumptech.glide.c_2

class l(@JvmField val mapper: c_2, @JvmField val looper: Looper)

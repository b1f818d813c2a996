// Stand-in for Google Play services' argument checks.
package com.google.android.gms.common.internal

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")
}

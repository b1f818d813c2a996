/*
 * Holds what an attestation client is built from: a context, an optional activity, the shared API
 * descriptor, options and settings.
 */
package safetynet

import android.app.Activity
import android.content.Context
import com.google.android.gms.common.api.l

class ApiDescriptor

object SafetyNetApis {
    /**
     * A single descriptor instance that all clients share.
     */
    @JvmField
    val api = ApiDescriptor()
}

class AttestationClient(
    @JvmField val context: Context,
    @JvmField val activity: Activity?,
    @JvmField val api: ApiDescriptor,
    @JvmField val options: Any?,
    @JvmField val settings: l,
)

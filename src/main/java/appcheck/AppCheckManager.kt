/*
 * Keeps App Check tokens with their receive time and lifetime, built either from a saved JSON
 * record or from a raw JWT. Any parse failure is logged under the FirebaseAppCheck tag and yields
 * null. TokenStorage opens its preferences lazily, under a name made from the persistence key.
 */
package appcheck

import android.content.Context
import android.util.Base64
import android.util.Log
import inject.LazyProvider
import inject.ValueProvider
import org.json.JSONObject

class AppCheckManager(val tokenStorage: TokenStorage) {
    var cachedToken: StoredAppCheckToken? = null
}

data class StoredAppCheckToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        fun fromJson(json: String): StoredAppCheckToken? = parse {
            val fields = JSONObject(json)
            StoredAppCheckToken(fields.getString("token"), fields.getLong("receivedAt"), fields.getLong("expiresIn"))
        }

        /** Reads `iat` and `exp` (seconds) from the JWT payload, the second base64url part. */
        fun fromRawToken(raw: String): StoredAppCheckToken? = parse {
            // A token without a dot throws an index error, which parse turns into null.
            val payload = String(Base64.decode(raw.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
            val claims = JSONObject(payload)
            val issuedAt = claims.getLong("iat")
            // With iat 1000 and exp 4600, this gives receivedAt 1,000,000 ms and expiresIn
            // 3,600,000 ms. So receivedAt is the issue time, not the local receipt time.
            StoredAppCheckToken(raw, issuedAt * 1000, (claims.getLong("exp") - issuedAt) * 1000)
        }

        /**
         * Catches every Exception, including JSON, Base64 and missing-claim errors, so callers
         * only ever see null.
         */
        private fun parse(read: () -> StoredAppCheckToken) = try {
            read()
        } catch (e: Exception) {
            Log.e(TokenStorage.logger.tag, "Could not read token: ${e.message}")
            null
        }
    }
}

class TokenStorage(context: Context, persistenceKey: String) {
    val prefs: ValueProvider = LazyProvider {
        context.getSharedPreferences("com.google.firebase.appcheck.store.$persistenceKey", Context.MODE_PRIVATE)
    }

    class Logger(val tag: String)

    companion object {
        val logger = Logger("FirebaseAppCheck")
    }
}

/*
 * Runs a deferred write chosen by kind; kind 13 saves a store's user name as session user data.
 */
package com.appsflyer

import metadata.MetadataStore
import org.json.JSONObject

class DiskWriteRunnable(private val first: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // Writes the user name if it changed since the last write.
            13 -> {
                val store = first as MetadataStore
                val name = synchronized(store.nameRef) {
                    // The mark flags an unsaved change. Reading and unmarking under the lock means
                    // each change is written at most once.
                    if (!store.nameRef.isMarked) return
                    store.nameRef.reference.also { store.nameRef.set(it, false) }
                }
                store.sessionStore.write(store.sessionId, "user-data", JSONObject().put("userId", name).toString())
            }
        }
    }
}

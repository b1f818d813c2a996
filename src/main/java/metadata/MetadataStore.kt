package metadata

import crashutil.SessionStore
import java.util.concurrent.atomic.AtomicMarkableReference
import workers.WorkerSet

/** User metadata of the crash session in memory; a marked name still has to be written. */
class MetadataStore(var sessionId: String, val sessionStore: SessionStore, val workers: WorkerSet) {
    /**
     * Starts with no name and unmarked, so nothing waits to be written.
     */
    val nameRef = AtomicMarkableReference<String?>(null, false)
}

package workers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class WorkerSet {
    /** One thread, so disk writes run in order. */
    val diskWrite: ExecutorService = Executors.newSingleThreadExecutor()
}

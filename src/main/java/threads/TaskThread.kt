package threads

/** A thread whose run invokes [block] once (kind 1). */
class TaskThread(private val block: () -> Unit, kind: Int) : Thread() {
    /**
     * Calling run directly runs block on the caller; start runs it on this thread.
     */
    override fun run() = block()
}

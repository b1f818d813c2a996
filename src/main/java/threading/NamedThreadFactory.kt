package threading

import android.os.Process
import java.util.concurrent.ThreadFactory

/** Kind 1 (the only one used): threads named name that run at background priority. */
class NamedThreadFactory(private val name: String, kind: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread({
        // Set inside the new thread, because setThreadPriority with no thread id applies to the
        // calling thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        runnable.run()
    }, name)
}

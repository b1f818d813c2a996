/*
 * Connects a BackDispatcher to a HostActivity's platform back dispatcher whenever asked. Before
 * onCreate the connection is queued, and onCreate then runs each queued action once, in order, and
 * clears the queue.
 */
package activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.window.OnBackInvokedDispatcher

/** Routes system back events; holds the platform dispatcher once its activity is created. */
class BackDispatcher {
    var invoker: OnBackInvokedDispatcher? = null
}

open class HostActivity : Activity() {
    private var created = false
    private val onCreated = mutableListOf<() -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        created = true
        onCreated.forEach { it() }
        onCreated.clear()
    }

    companion object {
        fun addObserverForBackInvoker(activity: HostActivity, dispatcher: BackDispatcher) {
            // Below API 33 the action does nothing, so invoker stays null.
            val connect = { if (Build.VERSION.SDK_INT >= 33) dispatcher.invoker = activity.onBackInvokedDispatcher }
            if (activity.created) connect() else activity.onCreated.add(connect)
        }
    }
}

package storage

import android.content.Context
import kotlin.coroutines.CoroutineContext

/** Storage tied to a context, doing its work on a background coroutine context. */
class ContextScope(val context: Context, val coroutineContext: CoroutineContext)

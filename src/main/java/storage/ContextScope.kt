package storage

import android.content.Context
import kotlin.coroutines.CoroutineContext

/** Storage tied to a context, doing its work on a background coroutine context. */
class ContextScope(@JvmField val context: Context, @JvmField val coroutineContext: CoroutineContext)

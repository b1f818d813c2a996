package com.google.firebase.messaging

import provider.CachingProvider
import scheduling.WorkSchedulerFactory

/** The transport's work initializer: executor a, event store b, work scheduler c and guard d. */
class v_2 {
    lateinit var a: CachingProvider
    lateinit var b: CachingProvider
    lateinit var c: WorkSchedulerFactory
    lateinit var d: CachingProvider
}

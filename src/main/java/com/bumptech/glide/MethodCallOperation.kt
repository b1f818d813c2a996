package com.bumptech.glide

import callback.ResultCallback
import channel.MethodCall
import channel.MethodResult
import java.io.Serializable
import java.util.HashMap

/** The kind-10 operation over one method call; its outcome goes to [result] as success or error. */
class MethodCallOperation(@JvmField val call: MethodCall, @JvmField val result: MethodResult) : f_2(10) {
    @JvmField var cancelled = false

    @JvmField var inTransaction = false

    private val callback = object : ResultCallback {
        override fun b(response: Serializable?) = result.success(response)

        override fun g(method: String?, args: HashMap<*, *>?) = result.error(args, method, null)
    }

    override fun j(): ResultCallback = callback

    override fun h(): String? = call.method

    override fun e(key: String?): Any? = call.argument(key)

    override fun f(): Boolean = e("continueOnError") == true

    override fun l(): Boolean = inTransaction

    override fun o(): String = toString()

    override fun p(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    override fun q(inTransaction: Boolean) {
        this.inTransaction = inTransaction
    }

    override fun n(databaseVersion: Int, options: ArrayList<*>?, withId: Boolean): String = "$databaseVersion $options $withId"
}

/*
 * Adapts a channel MethodCall to the BaseOperation interface, answering through the call's
 * MethodResult. It also keeps the cancelled and in-transaction flags that the code running it
 * sets.
 */
package com.bumptech.glide

import callback.ResultCallback
import channel.MethodCall
import channel.MethodResult
import java.io.Serializable
import java.util.HashMap

/** The kind-10 operation over one method call; its outcome goes to [result] as success or error. */
class MethodCallOperation(@JvmField val call: MethodCall, @JvmField val result: MethodResult) : BaseOperation(10) {
    @JvmField var cancelled = false

    @JvmField var inTransaction = false

    private val callback = object : ResultCallback {
        override fun success(response: Serializable?) = result.success(response)

        // The error name becomes the error code and args become the details, in the details-first
        // order that MethodResult takes; no message is sent.
        override fun error(method: String?, args: HashMap<*, *>?) = result.error(args, method, null)
    }

    override fun resultCallback(): ResultCallback = callback

    override fun method(): String? = call.method

    override fun argument(key: String?): Any? = call.argument(key)

    /**
     * Only a Boolean true counts; a missing key or the string "true" gives false.
     */
    override fun continueOnError(): Boolean = argument("continueOnError") == true

    override fun inTransaction(): Boolean = inTransaction

    override fun o(): String = toString()

    override fun setCancelled(cancelled: Boolean) {
        this.cancelled = cancelled
    }

    override fun setInTransaction(inTransaction: Boolean) {
        this.inTransaction = inTransaction
    }

    override fun n(databaseVersion: Int, options: ArrayList<*>?, withId: Boolean): String = "$databaseVersion $options $withId"
}

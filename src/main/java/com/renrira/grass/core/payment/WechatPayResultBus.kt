/*
 * Passes a WeChat payment result from the SDK callback to the coroutine waiting in PaymentManager.
 * Only one payment can be pending at a time: prepare replaces it, complete resolves and drops it,
 * and clear drops it only if it is unchanged.
 */
package com.renrira.grass.core.payment

import kotlinx.coroutines.CompletableDeferred

object WechatPayResultBus {
    @Volatile
    var appId: String = ""
        private set

    private var pending: CompletableDeferred<PayResult>? = null

    @Synchronized
    fun prepare(appId: String): CompletableDeferred<PayResult> {
        pending?.cancel()
        this.appId = appId
        return CompletableDeferred<PayResult>().also { pending = it }
    }

    @Synchronized
    fun complete(result: PayResult) {
        pending?.complete(result)
        pending = null
    }

    @Synchronized
    fun clear(target: CompletableDeferred<PayResult>) {
        if (pending === target) pending = null
    }
}

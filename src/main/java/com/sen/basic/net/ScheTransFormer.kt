/*
 * Used with compose(): upstream work runs on the io scheduler and results come back on the main
 * looper. One shared scheduler wraps a post-to-main executor, so each emission becomes a separate
 * Handler post.
 */
package com.sen.basic.net

import com.sen.basic.util.OutAppHandlerUtil
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * Subscribes on the io scheduler and delivers the results on the Android main thread.
 */
class ScheTransFormer<T> : ObservableTransformer<T, T> {
    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream.subscribeOn(Schedulers.io()).observeOn(mainThread)
    }

    companion object {
        private val mainThread = Schedulers.from(Executor { OutAppHandlerUtil.runInMainTheard(it) })
    }
}

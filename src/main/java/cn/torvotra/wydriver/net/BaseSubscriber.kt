/*
 * Requests all items and ignores them. Both terminal events notify the view, so an override of
 * onError or onComplete loses that notification unless it calls super.
 */
package cn.torvotra.wydriver.net

import cn.kt.baselib.view.BaseView
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription

/** Plain subscriber that tells the view when the stream ends. */
open class BaseSubscriber<T>(private val view: BaseView?) : Subscriber<T> {
    override fun onSubscribe(s: Subscription) {
        s.request(Long.MAX_VALUE)
    }

    override fun onNext(t: T?) {}

    override fun onError(t: Throwable) {
        view?.onRequestFinish()
    }

    override fun onComplete() {
        view?.onRequestFinish()
    }
}

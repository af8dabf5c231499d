/*
 * Returns the "userId" string from MMKV's default store each time it is invoked, so it can serve
 * as a lazy initializer.
 */
package cn.torvotra.wydriver.ui.taxi

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {
    override fun invoke(): String? {
        return getUserId()
    }

    fun getUserId(): String? {
        return MMKV.defaultMMKV().decodeString("userId")
    }
}

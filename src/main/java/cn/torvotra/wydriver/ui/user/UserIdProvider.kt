/*
 * Reads the stored userId from default MMKV and, as a function type, can serve as a lazy
 * initializer.
 */
package cn.torvotra.wydriver.ui.user

import com.tencent.mmkv.MMKV

object UserIdProvider : () -> String? {
    override fun invoke(): String? = fetchUserId()

    fun fetchUserId(): String? {
        return MMKV.defaultMMKV().decodeString("userId")
    }
}

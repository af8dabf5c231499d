/*
 * Reads the stored "userId" string from the default MMKV instance.
 */
package cn.torvotra.wydriver.ui

import com.tencent.mmkv.MMKV

internal object UserIdProvider : () -> String? {
    override fun invoke(): String? = getUserId()

    fun getUserId(): String? = MMKV.defaultMMKV().decodeString("userId")
}

/*
 * Reads the stored "userModule" string from the default MMKV instance.
 */
package cn.torvotra.wydriver.ui

import com.tencent.mmkv.MMKV

internal object UserModuleProvider : () -> String? {
    override fun invoke(): String? = getUserModule()

    fun getUserModule(): String? = MMKV.defaultMMKV().decodeString("userModule")
}

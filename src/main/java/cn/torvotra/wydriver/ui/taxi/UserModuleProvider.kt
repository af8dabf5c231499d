/*
 * Reads the "userModule" string from MMKV's default store on each call, which lets it serve as a
 * lazy initializer.
 */
package cn.torvotra.wydriver.ui.taxi

import com.tencent.mmkv.MMKV

object UserModuleProvider : () -> String? {
    override fun invoke(): String? {
        return UserModuleProvider.getUserModule()
    }

    fun getUserModule(): String? {
        return MMKV.defaultMMKV().decodeString("userModule")
    }
}

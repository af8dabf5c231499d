/*
 * Hosts a chat screen: it reads a string id and an int type from the launching intent, asks for
 * audio-recording and storage permissions, and puts a ChatFragment built from those values into
 * the layout's container.
 */
package cn.torvotra.wydriver.ui

import android.Manifest
import android.os.Bundle
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.express_car.chat.ChatFragment
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.autoDispose
import com.tbruyelle.rxpermissions2.RxPermissions
import org.jetbrains.anko.support.v4.withArguments

class ChatActivity : BaseActivity() {
    /**
     * Lazy, so the intent is read only on first use, after the activity exists; a missing extra
     * gives null.
     */
    private val id by lazy {
        intent.getStringExtra("id")
    }
    private val type by lazy {
        intent.getIntExtra("type", 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        // A refusal only shows a toast; the fragment below is still added either way.
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE).applySchedulers()
            .subscribe {
                if (!it) {
                    Toast.makeText(this, "请先授权录音必须的权限！", Toast.LENGTH_SHORT).show()
                }
            }.autoDispose(this)
        ChatFragment().apply {
            userVisibleHint = true
            // The id is handed to the fragment under the key "userId".
            withArguments("userId" to this@ChatActivity.id, "type" to type)
        }.let {
            // Replacing under the tag "chat" keeps one chat fragment in the container.
            supportFragmentManager.beginTransaction().replace(R.id.container, it, "chat").commitAllowingStateLoss()
        }

    }
}

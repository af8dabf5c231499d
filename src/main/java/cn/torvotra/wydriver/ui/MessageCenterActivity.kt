/*
 * Shows a message centre with one tab per entry of the msg_type string array, pairing a ViewPager
 * with a tab strip, and lets the user empty the tab that is visible after confirming in a dialog.
 * The adapter gives the notice list at position 0 and a chat list at every other position.
 * Clearing notices first posts a request with the stored userId and empties the notice fragment
 * only when that request succeeds. Clearing chats hands the work straight to the chat list
 * fragment.
 */
package cn.torvotra.wydriver.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.widget.Toast
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.user.dialogs.ClearConfirmDialog
import cn.torvotra.wydriver.ui.user.notice.ChatListFragment
import cn.torvotra.wydriver.ui.user.notice.NoticeMessageFragment
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import kotlinx.android.synthetic.main.activity_message_center.*
import org.jetbrains.anko.support.v4.withArguments

class MessageCenterActivity : BaseActivity() {
    private val userId by lazy {
        MMKV.defaultMMKV().decodeString("userId")
    }
    private val titles by lazy {
        resources.getStringArray(R.array.msg_type)
    }

    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // A new fragment is built only when the pager has no cached one for that position,
                // so these instances are the ones later found through
                // supportFragmentManager.fragments.
                return if (position == 0) NoticeMessageFragment() else ChatListFragment()
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(index: Int): CharSequence? {
                return titles[index]
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_center)
        // Keeping every page alive means both fragments stay attached, so the fragment-manager
        // lookups in the clear paths can find them even when their tab was never shown next to the
        // current one.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)
        mTabLayout.indicatorHeight = 0f
        mTabLayout.textSelectColor = ContextCompat.getColor(this, R.color.color_33)

        tv_back.setOnClickListener {
            onBackPressed()
        }
        tv_clear.setOnClickListener {
            // The tab is read when the button is pressed and captured by the callback, so the
            // dialog's action always matches the text it showed.
            val curItem = mViewPager.currentItem
            val dialog = ClearConfirmDialog()
            //公告消息
            dialog.withArguments("msg" to if (curItem == 0) "您确定要清空所有公告消息吗？" else "您确定要清空所有聊天消息吗？",
                    "left" to "点错，不删除")
            // Only which == 1 acts; any other value closes the dialog without clearing.
            dialog.setCallback { which, _ ->
                if (which == 1) {
                    //确认删除
                    if (curItem == 0) {
                        clearMessages()
                    } else {
                        // The chat path sends no request here; each attached ChatListFragment is
                        // asked to clear itself.
                        supportFragmentManager.fragments.forEach {
                            if (it is ChatListFragment) {
                                it.clearMessages()
                            }
                        }
                    }
                }
            }
            dialog.show(supportFragmentManager, "clear")
        }

    }

    private fun clearMessages() {
        showDialog()
        ApiConfig.getApiService().post("driver/message/clear", mapOf("driverId" to userId).toRequestBody())
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    Toast.makeText(this@MessageCenterActivity, "清除成功", Toast.LENGTH_SHORT).show()
                    // This runs only on success, so after an error the notice list keeps its
                    // items.
                    supportFragmentManager.fragments.forEach {
                        if (it is NoticeMessageFragment) {
                            it.clearMessages()
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })

    }
}

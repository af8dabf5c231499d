/*
 * Customizes the base chat screen from the fragment's arguments and handles the actions it adds.
 * When the "type" argument is 1, the text input menu is hidden and the rl_chat_not view is shown.
 * Extend menu item 3 opens a map picker and item 2 opens a multi-image selector. Tapping a
 * location message opens it on a map. Images picked in the selector come back through
 * onActivityResult and are sent one by one.
 */
package cn.torvotra.wydriver.ui.express_car.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.ui.ViewChatMapActivity
import cn.torvotra.wydriver.ui.express_car.ChatMapActivity
import cn.kt.baselib.utils.hide
import cn.kt.baselib.utils.show
import com.amap.api.maps.model.LatLng
import com.hyphenate.chat.EMLocationMessageBody
import com.hyphenate.chat.EMMessage
import com.hyphenate.easeui.ui.EaseChatFragment
import me.nereo.multi_image_selector.MultiImageSelectorActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

class ChatFragment : EaseChatFragment() {

    override fun initView() {
        super.initView()
        // If arguments is null, type is null, which is not 1, so the input menu stays visible.
        val type = arguments?.getInt("type", 0)
        val rlChatNot: View? = view?.findViewById(R.id.rl_chat_not)
        // type 1 swaps the input menu for the rl_chat_not layout
        if (type != 1) {
            inputMenu.show()
            rlChatNot.hide()
        } else {
            inputMenu.hide()
            rlChatNot.show()
        }

    }


    override fun chatExtendMenuItemClick(itemId: Int): Boolean {
        // Only the image picker's result (0x14) is handled here; the map picker's request code 1
        // goes only to super.onActivityResult.
        if (3 == itemId) {
            val intent = requireActivity().intentFor<ChatMapActivity>()
            startActivityForResult(intent, 1)
            return true
        } else if (2 == itemId) {
            val intent = requireActivity().intentFor<MultiImageSelectorActivity>()
            startActivityForResult(intent, 0x14)
            return true
        }
        return super.chatExtendMenuItemClick(itemId)
    }

    override fun onMsgBubbleClick(message: EMMessage?): Boolean {
        // A null message fails this check and goes to super, and the smart cast lets the body be
        // read without a null check.
        if (message?.type === EMMessage.Type.LOCATION) {
            val locBody = message.body as EMLocationMessageBody
            requireActivity().startActivity<ViewChatMapActivity>(
                    "latLng" to LatLng(locBody.latitude, locBody.longitude),
                    "address" to locBody.address)
            return true
        }
        return super.onMsgBubbleClick(message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0x14) {
            // A null list sends nothing, null entries are skipped, and each path becomes its own
            // image message.
            data?.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT)?.forEach { path ->
                path?.run {
                    sendPicByUri(Uri.parse(this))
                }
            }
        }
    }

    /**
     * Both this override and onDestroyView only delegate to the base class.
     */
    override fun handlePressToSpeakBtnTouch(v: View, event: MotionEvent): Boolean {
        return super.handlePressToSpeakBtnTouch(v, event)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}

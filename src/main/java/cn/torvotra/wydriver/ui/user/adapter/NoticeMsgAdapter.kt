/*
 * Binds system messages and platform notices into one list. isMessage == 1 marks a message: it
 * gets a message label and no cover image. Any other value marks a notice, which loads its cover
 * image. The unread marker depends on the read flags.
 */
package cn.torvotra.wydriver.ui.user.adapter

import android.view.View
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.NoticeMsg
import cn.kt.baselib.adapter.HFRecyclerAdapter
import cn.kt.baselib.adapter.util.ViewHolder
import cn.kt.baselib.ext.formatTime
import cn.kt.baselib.ext.hide
import cn.kt.baselib.ext.show
import com.facebook.drawee.view.SimpleDraweeView

class NoticeMsgAdapter(mData: ArrayList<NoticeMsg>): HFRecyclerAdapter<NoticeMsg>(mData,R.layout.item_list_notice_msg) {
    override fun onBind(holder: ViewHolder, position: Int, data: NoticeMsg) {
        val view = holder.findView<View>(R.id.tv_msg_state)
        // Hidden for a message with messageIsRead 1. If noticeIsRead is 1, it is shown for
        // messages and hidden for notices. Otherwise it is shown, so isMessage 0 with noticeIsRead
        // 0 shows it.
        when{
            data.messageIsRead == 1 &&
            data.isMessage == 1 -> view.hide()
            data.noticeIsRead == 1 -> if(data.isMessage == 1) view.show() else view.hide()
            else -> view.show()
        }
        holder.setText(R.id.tv_msg_type, if(data.isMessage == 1) "系统消息" else "平台公告")
        holder.setText(R.id.tv_content, data.title)
        holder.setText(R.id.tv_time,data.createTime.formatTime())
        val imageView = holder.findView<SimpleDraweeView>(R.id.imageView)
        if(data.isMessage == 1){
            imageView.hide()
        }else{
            imageView.show()
            // A coverPlan that starts with "http" is used as-is; otherwise it is treated as a path
            // and prefixed with ApiConfig.getBaseUrl().
            imageView.setImageURI(if (data.coverPlan?.startsWith("http") == true) data.coverPlan  else "${ApiConfig.getBaseUrl()}${data.coverPlan}")
        }
    }
}

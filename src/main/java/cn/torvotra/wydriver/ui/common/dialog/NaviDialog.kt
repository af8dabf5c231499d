/*
 * Builds an item list from the installed subset of three map packages. Choosing an item starts a
 * geo view intent restricted to that package.
 */
package cn.torvotra.wydriver.ui.common.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import cn.torvotra.wydriver.utils.checkInstallState
import com.amap.api.maps.model.LatLng

/** Arguments "start", "end" (LatLng) and "endName": lists the installed map apps and opens the chosen one at the end point. */
class NaviDialog : DialogFragment() {
    private val apps = listOf("com.autonavi.minimap" to "高德地图", "com.baidu.BaiduMap" to "百度地图", "com.tencent.map" to "腾讯地图")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val installed = apps.filter { ctx.checkInstallState(it.first) }
        val builder = AlertDialog.Builder(ctx).setTitle("选择导航").setNegativeButton("取消", null)
        // With no app installed, the dialog shows only a message and the cancel button.
        if (installed.isEmpty()) return builder.setMessage("未安装导航应用").create()
        return builder.setItems(installed.map { it.second }.toTypedArray()) { _, i ->
            val end = arguments?.getParcelable<LatLng>("end") ?: return@setItems
            val name = arguments?.getString("endName") ?: "终点"
            // End 30.5,114.3 named A B gives geo:30.5,114.3?q=30.5,114.3(A%20B). setPackage sends
            // the intent to the chosen app, with no chooser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${end.latitude},${end.longitude}?q=${end.latitude},${end.longitude}(${Uri.encode(name)})"))
                .setPackage(installed[i].first))
        }.create()
    }
}

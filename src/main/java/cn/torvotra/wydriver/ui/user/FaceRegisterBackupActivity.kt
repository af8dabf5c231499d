/*
 * Submits the RegisterBody from the intent to driver/registerBackup and hands the reply to
 * RegisterResponseSubscriber. A RESULT_OK that comes back for request 2 is passed on to the caller
 * and closes this screen.
 */
package cn.torvotra.wydriver.ui.user

import android.content.Intent
import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.RegisterBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import kotlinx.android.synthetic.main.activity_register_tip.*

/** 无法人脸认证时的备用注册：资料不带照片提交，由平台人工审核 */
class FaceRegisterBackupActivity : TitleActivity() {

    // The cast has no null check, so the screen must be started with a RegisterBody under "data".
    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_tip)
        setTitle("备用提交")
        tv_content.text = "无法完成人脸认证时，可直接提交资料，由平台人工审核"
        tv_confirm.text = "提交审核"
        tv_confirm.setOnClickListener {
            showDialog()
            // driverType "1" sends toMap, and any other type sends toMapWithVehicle, the same
            // split RegisterInfoActivity uses for driver/register.
            ApiConfig.apiService.post("driver/registerBackup", registerBody.run { if (driverType == "1") toMap() else toMapWithVehicle() })
                    .applySchedulers()
                    .subscribe(RegisterResponseSubscriber(true, this, this, this))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}

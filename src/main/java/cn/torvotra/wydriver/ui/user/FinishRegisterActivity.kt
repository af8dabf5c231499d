/*
 * Shows the submitted-for-review notice. The button only calls finish, and the overridden finish
 * sets the result.
 */
package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.kt.baselib.activity.TitleActivity
import kotlinx.android.synthetic.main.activity_register_tip.*

/** 注册资料已提交，等待审核；任何方式离开都向上一页返回 RESULT_OK */
class FinishRegisterActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_tip)
        setTitle("提交成功")
        tv_content.text = "提交成功，等待审核"
        tv_confirm.text = "完成"
        tv_confirm.setOnClickListener { finish() }
    }

    // Setting RESULT_OK here covers the button, the back key and any other finish call, so the
    // caller always sees success.
    override fun finish() {
        setResult(RESULT_OK)
        super.finish()
    }
}

/*
 * Confirmation screen shown after a subsidy application succeeds; its confirm button just closes
 * it.
 */
package cn.torvotra.wydriver.ui.express_car

import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.kt.baselib.activity.TitleActivity
import kotlinx.android.synthetic.main.activity_apply_subsidy_success.*

class ApplySubsidySuccessActivity : TitleActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
{
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy_success)
        setTitle("完成申请")
        // Closing returns to whatever lies below, since the apply screen has already finished
        // itself.
        tv_confirm.setOnClickListener {
            finish()
        }
    }
}

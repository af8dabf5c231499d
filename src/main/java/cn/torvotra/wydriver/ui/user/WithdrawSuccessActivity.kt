package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.kt.baselib.activity.TitleActivity
import kotlinx.android.synthetic.main.activity_success_info.*

/**完成提交提现*/
class WithdrawSuccessActivity : TitleActivity() {

    // Set only by the continue button and read in finish() to choose which result to send.
    private var continueWithdraw = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success_info)
        setTitle("完成提现")
        tv_state.text = "成功提交提现申请"
        tv_info.text = "等待平台审核打款"
        tv_continue_buy.text = "继续提现"
        tv_tip1.text = "审核通过后2-7个工作日内完成打款"
        tv_tip2.text = "如遇到问题请及时联系平台客服"
        tv_continue_buy.setOnClickListener {
            continueWithdraw = true
            finish()
        }
        tv_back_wallet.setOnClickListener { finish() }
    }

    // Every exit through finish() reports RESULT_OK to the caller. Only the continue button sets
    // continueWithdraw first, so only that exit adds the type extra.
    override fun finish() {
        // 继续提现时通过 type = 1 告知上一页
        if (continueWithdraw) {
            val intent = Intent()
            intent.putExtra("type", 1)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}

/*
 * Lets a registering user pick one of two driver types, stamps the matching service module id onto
 * the RegisterBody it received, and forwards that body to RegisterInfoActivity with request code
 * 1. When that next step returns RESULT_OK, this screen also finishes with RESULT_OK, so the
 * success passes back up the registration chain.
 */
package cn.torvotra.wydriver.ui.user

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewCompat
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.RegisterBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.SpanBuilder
import kotlinx.android.synthetic.main.activity_choose_account_type.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

class ChooseAccountTypeActivity : TitleActivity() {

    /**
     * Callers must pass a RegisterBody under "data", because the cast has no null check and fails
     * on first access otherwise.
     */
    private val registerBody by lazy {intent.getSerializableExtra("data") as RegisterBody}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_account_type)
        setTitle("选择注册类型")
        ViewCompat.setElevation(tvECDriver, dip(8).toFloat())
        ViewCompat.setElevation(tvTaxiDriver, dip(8).toFloat())

        tvECDriver.text = SpanBuilder(
                "快车司机\n\n" +
                        "时间灵活，优享，快车多种选择")
                .applySize(4, 20,12)
                .style(0,4)
                .build()

        tvTaxiDriver.text = SpanBuilder(
                "出租车司机\n\n" +
                        "在线接单，让您获得更多的订单，提升收入")
                .applySize(5, 26,12)
                .style(0,5)
                .build()

        tvECDriver.setOnClickListener {
            // The same RegisterBody object is changed and sent again, so if the user returns and
            // taps the other card, the id from the last tap wins.
            registerBody.serviceModuleIds = "2";//快车
            startActivityForResult<RegisterInfoActivity>(1, "data" to registerBody)
        }
        tvTaxiDriver.setOnClickListener {
            registerBody.serviceModuleIds = "3";//出租车
            startActivityForResult<RegisterInfoActivity>(1, "data" to registerBody)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked. Only RESULT_OK from downstream closes this screen,
        // while a cancel leaves it open for another choice.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}

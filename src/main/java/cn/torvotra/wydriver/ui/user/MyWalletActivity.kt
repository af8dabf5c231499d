/*
 * Drives the driver wallet screen. It loads the balance through driver/wallet/home, and
 * BalanceSubscriber writes the balance and labels back into this activity. The screen also links
 * to the detail and bank-card screens. A withdrawal posts the cached balance to
 * driver/wallet/withdraw and, on success, opens WithdrawSuccessActivity for a result. Returning
 * with RESULT_OK reloads the wallet. showDialog is called before each request.
 */
package cn.torvotra.wydriver.ui.user

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.google.gson.JsonObject
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class MyWalletActivity : TitleActivity() {
    /**
     * This value is resolved once, on first use, from UserIdProvider, so a user id stored later in
     * this activity's life is not picked up.
     */
    private val userId by lazy(UserIdProvider)
    /**
     * This is written only by BalanceSubscriber, so a withdrawal tapped before the home response
     * arrives sends "0.0".
     */
    internal var balance = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)
        setTitle("我的钱包")
        findViewById<TextView>(R.id.tv_income_detail).setOnClickListener {
            startActivity<IncomeDetailActivity>()
        }
        findViewById<TextView>(R.id.tv_deduct_money_detail).setOnClickListener {
            startActivity<DeductMoneyDetailActivity>()
        }
        findViewById<TextView>(R.id.tv_settlement_records).setOnClickListener {
            startActivity<SettlementRecordsActivity>()
        }
        findViewById<TextView>(R.id.tv_change_bank_card).setOnClickListener {
            startActivity<ChangeBankCardActivity>()
        }
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener { withdraw() }
        showDialog()
        getData()
    }

    private fun getData() {
        val params = toRequestBody(
            mapOf("id" to userId)
        )
        ApiConfig.getApiService()
            .request("driver/wallet/home", params)
            .applySchedulers()
            .subscribe(BalanceSubscriber(true, this, this, this))
    }

    private fun withdraw() {
        showDialog()
        // The amount is the whole cached balance turned into text by Double.toString. For example,
        // 123.5 is sent as "123.5".
        ApiConfig.apiService.post("driver/wallet/withdraw", toRequestBody(mapOf("driverId" to userId, "money" to "$balance")))
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // onActivityResult matches request code 1 to trigger the wallet reload.
                    startActivityForResult<WithdrawSuccessActivity>(1)
                }

                override fun showToast(): Boolean = true
            })
    }

    // 提现完成页返回（"type" = 1 为继续提现）后余额已变，重新加载钱包
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            showDialog()
            getData()
        }
    }
}

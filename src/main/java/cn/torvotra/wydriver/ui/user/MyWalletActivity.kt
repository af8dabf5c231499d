package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import org.jetbrains.anko.startActivity

class MyWalletActivity : TitleActivity() {
    /**
     * Read once on first access, so a userId stored later is not seen; it may be null.
     */
    private val userId by lazy(UserIdProvider)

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
}

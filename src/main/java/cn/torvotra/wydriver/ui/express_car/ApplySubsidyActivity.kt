/*
 * Shows the seat subsidy figures for one trip order and lets the driver apply for the subsidy. The
 * order arrives as a serializable intent extra under "data". onCreate wires the apply button and
 * immediately fetches the current figures. Both requests post the order id as parentOrderId, and
 * each response goes to its own nested subscriber, which writes back into this activity's views. A
 * successful application opens the success screen and closes this one.
 */
package cn.torvotra.wydriver.ui.express_car

import android.os.Bundle
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.TripOrder
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.showLoading
import cn.kt.baselib.ext.optInt
import cn.kt.baselib.ext.optString
import cn.kt.baselib.ext.resetView
import cn.kt.baselib.ext.scheduleRequest
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.activity_apply_subsidy.*
import org.jetbrains.anko.startActivity

class ApplySubsidyActivity : TitleActivity()
{
    /**
     * Resolved lazily on first use, which is getData during onCreate; the cast throws if the extra
     * is absent or is not a TripOrder.
     */
    private val order: TripOrder by lazy {
        intent.getSerializableExtra("data") as TripOrder
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_apply_subsidy)
        setTitle("申请空补")
        tv_apply.setOnClickListener {
            apply()
        }
        showLoading()
        getData()
    }

    private fun getData()
    {
        // A null order id is sent as an empty string rather than being omitted.
        ApiConfig.apiService.request("getSeatSubsidies", toRequestBody(mapOf<String, String>("parentOrderId" to (order.id ?: "")))).scheduleRequest().subscribe(
            LoadSubscriber(this)
        )
    }

    private fun apply()
    {
        showLoading()
        ApiConfig.apiService.request("applySeatSubsidies", toRequestBody(mapOf<String, String>("parentOrderId" to (order.id ?: "")))).scheduleRequest().subscribe(
            ApplySubmitSubscriber(this)
        )
    }

    /**
     * Fills the four summary rows and sets the apply button's state from auditState; a null
     * response body leaves the views untouched.
     */
    class LoadSubscriber(val activity: ApplySubsidyActivity) : RespSubscriber<JsonObject>(activity)
    {
        override fun onSuccess(resp: JsonObject?, msg: String?)
        {
            resp?.apply {
                val applyCost = optString("applyCost")
                val applyMoney = optString("applyMoney")
                val applyNum = optInt("applyNum")
                val totalSeatNum = optInt("totalSeatNum")
                val auditState = optInt("auditState")
                // The seated count is derived as totalSeatNum minus applyNum: for example, 4 seats
                // with 1 to apply for shows 3 seated and 1 empty.
                activity.tv_passengers_count.text = "已坐人数    ${totalSeatNum - applyNum}"
                activity.tv_empty_count.text = "空  位  数    $applyNum"
                activity.tv_unit_subsidy.text = "单空补贴    ¥$applyCost"
                activity.tv_all_subsidy.text = "补贴总额    ¥$applyMoney"
                activity.tv_apply.resetView()
                // Only auditState 0 enables the button; 1 marks it as already applied, and any
                // other value marks it as pending, both disabled.
                if (auditState == 0)
                {
                    activity.tv_apply.isEnabled = true
                    activity.tv_apply.text = "立即申请"
                } else if (auditState == 1)
                {
                    activity.tv_apply.isEnabled = false
                    activity.tv_apply.text = "已申请"
                } else
                {
                    activity.tv_apply.isEnabled = false
                    activity.tv_apply.text = "申请中..."
                }
            }
        }

        override fun showToast(): Boolean = true

        override fun onError(code: Int, msg: String)
        {
            super.onError(code, msg)
        }
    }

    class ApplySubmitSubscriber(val activity: ApplySubsidyActivity) : RespSubscriber<JsonObject>(activity)
    {
        override fun onSuccess(resp: JsonObject?, msg: String?)
        {
            // Finishing after starting the success screen keeps back navigation from returning to
            // the apply form.
            activity.startActivity<ApplySubsidySuccessActivity>()
            activity.finish()
        }

        override fun showToast(): Boolean = true

        override fun onError(code: Int, msg: String)
        {
            super.onError(code, msg)
        }
    }

}

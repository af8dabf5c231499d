/*
 * Collects a cancellation reason for an order and posts it to a server path. Submit first checks
 * that a reason is chosen and that "rb5" has a description. It then sends the reason label, the
 * trimmed note, a fixed isCancelDriver flag and the order id as a request body. On success, or
 * when the error text says the order is already cancelled, it returns RESULT_OK and closes. Any
 * other error leaves the screen open so the user can submit again.
 */
package cn.torvotra.wydriver.ui.taxi

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers

class TCCancelOrderActivity : TitleActivity() {
    /**
     * This is read lazily from the "id" extra and sent unchanged, even when null.
     */
    private val id by lazy { intent.getStringExtra("id") }
    /** The express detail screen passes "ec/userOrder/cancelOrder". */
    private val path by lazy { intent.getStringExtra("path") ?: "tc/userOrder/cancelOrder" }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        setTitle("取消原因")
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        // NO_ID means no radio button in the group is checked.
        if (rg.checkedRadioButtonId == View.NO_ID) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        // Trimming means a note of only spaces counts as empty.
        val mark = findViewById<EditText>(R.id.et_content).text.toString().trim()
        val rb5 = findViewById<RadioButton>(R.id.rb5)
        // Only the rb5 reason needs a description; for any other choice the note may be empty.
        if (rb5.isChecked && mark.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        // The server gets the visible label of the checked button, not its id.
        val reason = rg.findViewById<RadioButton>(rg.checkedRadioButtonId).text.toString()
        showDialog()
        ApiConfig.apiService.request(path, mapOf(
                "reason" to reason,
                "reasonMark" to mark,
                "isCancelDriver" to "1",
                "orderId" to id
        ).toRequestBody()).applySchedulers().subscribe(object : RespSubscriber<String?>(this) {
            override fun onSuccess(resp: String?, msg: String?) {
                Toast.makeText(this@TCCancelOrderActivity, "订单取消成功", Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun showToast(): Boolean = true

            // super.onError runs first, so the base class's error handling happens even when the
            // order turns out to be already cancelled.
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                // an order that is already cancelled counts as done
                if (msg.contains("订单已取消")) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })
    }

}

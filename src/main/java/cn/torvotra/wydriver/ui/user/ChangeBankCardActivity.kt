/*
 * Collects a cardholder name, ID number, bank card number and bank name from a form, checks each
 * field in order, and posts them to driver/wallet/bindBank with the card number, ID number and
 * name Base64-encoded. Validation stops at the first failing field and shows a toast. On success
 * the encoded card number, the bank name and the encoded owner name are written to the default
 * MMKV store. The activity then finishes with RESULT_OK, so a caller that started it for a result
 * can react.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.os.Bundle
import android.util.Base64
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.applySchedulers
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV

class ChangeBankCardActivity : TitleActivity() {

    /**
     * Read lazily from the default MMKV store the first time changeCard builds a request; it is
     * null if nothing was stored under this key.
     */
    private val userId: String? by lazy { MMKV.defaultMMKV().decodeString("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_bank_card)
        setTitle("更换银行卡")
        findViewById<TextView>(R.id.tv_next).setOnClickListener { changeCard() }
    }

    private  fun changeCard(){
        var  userName = findViewById<EditText>(R.id.et_name).text.toString().trim()
        if(userName.isEmpty()){
            Toast.makeText(this,"持卡人姓名不能为空",Toast.LENGTH_SHORT).show()
            return
        }
        var  idNo =findViewById<EditText>(R.id.et_id_card).text.toString().trim()
        if(idNo.isEmpty()) {
            Toast.makeText(this,"身份证号不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        // Only the length is checked: 15 or 18 characters pass, so a 17-character entry is
        // rejected, while any content of the right length is accepted.
        if(idNo.length != 15 && idNo.length != 18){
            Toast.makeText(this,"身份证格式不正确",Toast.LENGTH_SHORT).show()
            return
        }

        var  bankCardNo = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        if(bankCardNo.isEmpty()) {
            Toast.makeText(this,"银行卡号不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        // This is a minimum only: a 16-digit card passes and a 15-digit one is rejected, with no
        // upper bound or digit check.
        if(bankCardNo.length < 16){
            Toast.makeText(this,"请输入正确银行卡号",Toast.LENGTH_SHORT).show()
            return
        }
        var  bankName = findViewById<EditText>(R.id.et_bank_name).text.toString().trim()
        if(bankName.isEmpty()) {
            Toast.makeText(this,"银行名称不能为空",Toast.LENGTH_SHORT).show()
            return
        }

        // NO_WRAP keeps each encoded value on one line with no trailing newline. Kotlin's
        // toByteArray uses UTF-8, so Chinese names encode as multibyte sequences.
        var enCodeCardNo = Base64.encodeToString(bankCardNo.toByteArray(), Base64.NO_WRAP)
        var enCodeIdCard = Base64.encodeToString(idNo.toByteArray(), Base64.NO_WRAP)
        var enCodeOwnerName = Base64.encodeToString(userName.toByteArray(), Base64.NO_WRAP)

        showLoading()
        ApiConfig.getApiService().post("driver/wallet/bindBank",mapOf(
                "driverId" to userId,
                "bankName" to bankName,
                "cardNo" to enCodeCardNo,
                "idCard" to enCodeIdCard,
                "ownerName" to enCodeOwnerName).toRequestBody())
                .applySchedulers()
                .subscribe(object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(resp: JsonObject?, msg: String?) {
                        // The same encoded values that were sent are stored, so readers of these
                        // keys must Base64-decode the card number and owner name, while the bank
                        // name is stored plain.
                        val sp = MMKV.defaultMMKV()
                        sp.encode("bankCard", enCodeCardNo)
                        sp.encode("bankName", bankName)
                        sp.encode("bankCardUserName", enCodeOwnerName)

                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast(): Boolean = true
                })
    }
}

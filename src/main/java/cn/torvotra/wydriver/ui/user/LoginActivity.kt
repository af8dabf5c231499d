/*
 * Password login for drivers. Phone and password are checked for blank input and sent with the
 * area code to driver/login. On success the returned account fields are written to the default
 * MMKV store before MainActivity starts. The area code starts at 86 and can be replaced from
 * SelectCountryCodeActivity through request 1.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.models.RegisterBody
import cn.torvotra.wydriver.ui.MainActivity
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.ext.ViewUtils
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.optString
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/** 密码登录；"type" = 1 表示由刷脸登录页切换而来 */
class LoginActivity : TitleActivity() {
    private val type by lazy { intent.getIntExtra("type", 0) }
    private val tvAreaCode by lazy { findViewById<TextView>(R.id.tv_area_code) }
    /**
     * Sent as areaNo on login. It stays 86 until a country code is picked.
     */
    private var areaNo = "86"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = if (type == 1) "密码登录" else "登录"
        tvAreaCode.setOnClickListener { startActivityForResult<SelectCountryCodeActivity>(1) }
        findViewById<TextView>(R.id.tv_login).setOnClickListener { login() }
        findViewById<TextView>(R.id.tv_register).setOnClickListener {
            startActivity<ChooseAccountTypeActivity>("data" to RegisterBody())
        }
        findViewById<TextView>(R.id.tv_face_login).setOnClickListener {
            startActivity<FaceAuthActivity>()
            // This screen finishes, so going back from the face login screen does not return here.
            finish()
        }
        findViewById<TextView>(R.id.tv_setting).setOnClickListener { startActivity<DebugSettingActivity>() }
    }

    private fun login() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        val password = findViewById<EditText>(R.id.et_password).text.toString().trim()
        // Both inputs are trimmed first, so whitespace-only input counts as empty and no request
        // is sent.
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
            return
        }
        showDialog("登录中...")
        // The password goes through ViewUtils.encrypt before it is sent, while phone and areaNo go
        // as entered.
        ApiConfig.apiService.post("driver/login", mapOf("phone" to phone, "areaNo" to areaNo,
            "password" to ViewUtils.encrypt(password)).toRequestBody())
            .applySchedulers()
            .subscribe(object : RespSubscriber<JsonObject>(this) {
                override fun onSuccess(resp: JsonObject?, msg: String?) {
                    // A success with no body stores nothing and stays on this screen.
                    resp ?: return
                    // Every value is written before MainActivity starts, so they are already
                    // present when it opens.
                    MMKV.defaultMMKV().run {
                        encode("userId", resp.optString("userId"))
                        encode("user_token", resp.optString("token"))
                        encode("random_key", resp.optString("random_key"))
                        encode("userPhone", resp.optString("phone"))
                        encode("userPhoneCode", resp.optString("areaNo"))
                        encode("userModule", resp.optString("moduleId"))
                        encode("userType", resp.optString("driverType"))
                        encode("userFaceUrl", resp.optString("faceUrl"))
                    }
                    startActivity<MainActivity>()
                    // RESULT_OK tells a caller that started this screen for a result that login
                    // succeeded.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean = true
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // An empty or missing code keeps the current area code. For example, "" leaves 86,
            // while "852" replaces it and the label shows +852.
            areaNo = data?.getStringExtra("code").orEmpty().ifEmpty { areaNo }
            tvAreaCode.text = "+$areaNo"
        }
    }
}

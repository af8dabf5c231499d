/*
 * Lets the user enter an API address, a socket address and a socket port, checks them, and stores
 * them as a Gson JSON string under the MMKV key "config". A reset button deletes that key instead.
 * Both actions only show a toast asking for a restart; nothing here applies the new values to the
 * running app. When the screen opens, the fields are filled from ApiConfig only if a non-empty
 * "config" string is already stored.
 */
package cn.torvotra.wydriver.ui.user

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.Config
import cn.kt.baselib.activity.TitleActivity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * Validation runs in field order and the first empty field, or a port that is not a whole number,
 * stops the save, so nothing is written unless all three fields are filled.
 */
class DebugSettingActivity:TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_setting_activty)
        setTitle("设置请求地址")
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            val baseIp = findViewById<EditText>(R.id.et_content).text.toString().trim()
            val socketIp = findViewById<EditText>(R.id.et_content1).text.toString().trim()
            val port = findViewById<EditText>(R.id.et_content2).text.toString().trim()
            if (baseIp.isEmpty()){
                Toast.makeText(this@DebugSettingActivity,"接口地址不能为空",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (socketIp.isEmpty()){
                Toast.makeText(this@DebugSettingActivity,"socket地址不能为空",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (port.isEmpty()){
                Toast.makeText(this@DebugSettingActivity,"socket端口不能为空",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // toIntOrNull returns null for text such as "80a" or a number too large for an Int, so
            // the toInt() further down cannot throw.
            if (port.toIntOrNull() == null){
                Toast.makeText(this@DebugSettingActivity,"socket端口格式不正确",Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The socket address goes in through the constructor, while baseUrl and port are set
            // afterwards. Gson then serializes the whole object, which overwrites any earlier
            // value under the same key.
            val config=Config(socketIp)
            config.baseUrl=baseIp
            config.port=port.toInt()
            val value = Gson().toJson(config)
            MMKV.defaultMMKV().encode("config",value)
            Toast.makeText(this@DebugSettingActivity,"保存成功，重启生效",Toast.LENGTH_SHORT).show()
        }
        findViewById<TextView>(R.id.tv_reset_default).setOnClickListener {
            // Once the key is removed, the isNullOrEmpty check below is true on the next open, so
            // the fields start out blank.
            MMKV.defaultMMKV().removeValueForKey("config")
            Toast.makeText(this@DebugSettingActivity,"重置成功，重启生效",Toast.LENGTH_SHORT).show()
        }
        // Show the current addresses only when a custom config has been saved
        val config= MMKV.defaultMMKV().decodeString("config")
        if (!config.isNullOrEmpty()){
            // The fields show what ApiConfig reports, not a direct decode of the stored JSON.
            findViewById<EditText>(R.id.et_content).setText(ApiConfig.getBaseIp())
            findViewById<EditText>(R.id.et_content1).setText(ApiConfig.getSocketServer())
            findViewById<EditText>(R.id.et_content2).setText(ApiConfig.getSocketPort().toString())
        }
    }
}

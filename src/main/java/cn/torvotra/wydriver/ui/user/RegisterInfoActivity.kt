/*
 * Collects the driver's registration form into the RegisterBody passed under "data". It offers
 * three ways to send it: a direct submit, face registration (request 3) and the backup screen
 * (request 4). Cities and companies are fetched from the server into the cities and companies
 * lists. The vehicle model comes back from VehicleTypeActivity through request 5. Every sending
 * path runs collect first, so the body holds the current form when it leaves.
 */
package cn.torvotra.wydriver.ui.user

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.models.RegisterBody
import cn.torvotra.wydriver.utils.toRequestBody
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.ext.showToast
import cn.kt.baselib.utils.applySchedulers
import kotlinx.android.synthetic.main.activity_register_info.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult

/** 填写注册资料：城市、公司按需从服务端加载，自带车辆的司机还需填写车辆信息 */
class RegisterInfoActivity : TitleActivity() {

    private val registerBody by lazy { intent.getSerializableExtra("data") as RegisterBody }

    /** 城市列表（ListSubscriber 填充） */
    internal val cities = ArrayList<String>()
    /** 所选城市的公司列表（ReloadSubscriber 填充） */
    internal val companies = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_info)
        setTitle("填写资料")
        et_phone.setText(registerBody.phone)
        // Only drivers with their own car see the vehicle fields, and collect requires those
        // fields only in that case.
        rg_type.setOnCheckedChangeListener { _, id -> ll_vehicle.visibility = if (id == R.id.rb_own_car) View.VISIBLE else View.GONE }
        tv_city.setOnClickListener {
            showDialog()
            ApiConfig.apiService.post("common/cityList", mapOf<String, String?>().toRequestBody())
                    .applySchedulers().subscribe(ListSubscriber(true, this, this, this))
        }
        tv_company.setOnClickListener {
            // Companies are requested per city, so the request waits until a city id is set.
            if (registerBody.cityId.isEmpty()) return@setOnClickListener showToast("请先选择城市")
            showDialog()
            ApiConfig.apiService.post("common/companyList", mapOf("city" to registerBody.cityId).toRequestBody())
                    .applySchedulers().subscribe(ReloadSubscriber(true, this, this, this))
        }
        tv_model.setOnClickListener {
            startActivityForResult<VehicleTypeActivity>(5, "moduleId" to registerBody.serviceModuleIds)
        }
        tv_face.setOnClickListener {
            if (collect()) startActivityForResult<FaceRegisterActivity>(3, "data" to registerBody)
        }
        tv_submit.setOnClickListener {
            if (!collect()) return@setOnClickListener
            showDialog()
            // The body sent depends on the driverType that collect has just set: "1" uses toMap,
            // and other types use toMapWithVehicle.
            registerBody.run { ApiConfig.apiService.post("driver/register", if (driverType == "1") toMap() else toMapWithVehicle()) }
                    .applySchedulers().subscribe(FinishSubscriber(true, this, this, this))
        }
        getRightView().text = "备用提交"
        getRightView().setOnClickListener {
            if (collect()) startActivityForResult<FaceRegisterBackupActivity>(4, "data" to registerBody)
        }
    }

    fun pickCity() = pick(tv_city, cities) {
        registerBody.cityId = it
        // Choosing a city clears the company, because the company list was loaded for the city
        // chosen before.
        registerBody.company = ""
        tv_company.text = ""
    }

    fun pickCompany() = pick(tv_company, companies) { registerBody.company = it }

    private fun pick(tv: TextView, list: ArrayList<String>, onPick: (String) -> Unit) {
        // An empty list shows a toast instead of opening an empty dialog.
        if (list.isEmpty()) return showToast("暂无可选项")
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The dialog is created before the rows are added, so each row's click handler can dismiss
        // it.
        val dialog = AlertDialog.Builder(this).setView(content).show()
        list.forEach { s ->
            content.addView(TextView(this).apply {
                text = s
                setPadding(dip(20), dip(12), dip(20), dip(12))
                setOnClickListener {
                    tv.text = s
                    onPick(s)
                    dialog.dismiss()
                }
            })
        }
    }

    /** 收集表单到 registerBody，有必填项为空时提示并返回 false */
    private fun collect(): Boolean = registerBody.run {
        phone = et_phone.text.toString().trim()
        // A missing area code defaults to 86.
        if (areaNo.isEmpty()) areaNo = "86"
        driverName = et_name.text.toString().trim()
        gender = if (rb_female.isChecked) "女" else "男"
        idCard = et_id_card.text.toString().trim()
        licenseDate = et_license_date.text.toString().trim()
        // Unlike the other fields, the password is not trimmed, so any spaces in it are kept.
        driverPwd = et_password.text.toString()
        code = et_code.text.toString().trim()
        driverType = if (rb_own_car.isChecked) "2" else "1"
        vehicleNo = et_vehicle_no.text.toString().trim()
        vehicleColor = et_vehicle_color.text.toString().trim()
        checkDate = et_check_date.text.toString().trim()
        // cityId and company come from the pickers and modelId from request 5, not from text
        // fields. For example, driverType "1" checks seven values, and "2" adds the four vehicle
        // ones.
        val required = listOf(phone, driverName, idCard, licenseDate, cityId, company, driverPwd) +
                if (driverType == "1") listOf() else listOf(vehicleNo, vehicleColor, modelId, checkDate)
        required.all { it.isNotEmpty() }.also { if (!it) showToast("请完善注册资料") }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, including backing out of a picker, changes nothing.
        if (resultCode != RESULT_OK) return
        if (requestCode == 5 && data != null) {
            // The id2 extra becomes modelId, which collect requires from own-car drivers.
            registerBody.modelId = data.getStringExtra("id2")
            tv_model.text = data.getStringExtra("name")
        } else if (requestCode == 3 || requestCode == 4) {
            // Face registration and backup submission both end registration, so a success from
            // either closes this screen with RESULT_OK.
            setResult(RESULT_OK)
            finish()
        }
    }
}

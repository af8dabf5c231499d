/*
 * Robolectric tests for driver sign-up: choosing the account type, filling RegisterInfoActivity,
 * face registration, the backup submit path and the vehicle-type picker. Screens are chained by
 * popping each for-result intent with forResult, then launching it or answering it with
 * receiveResult, so every step waits on a specific request code. The fake server supplies the
 * city, company and vehicle lists. The stored driver record is read back afterwards to check what
 * was sent.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.WebViewActivity
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.models.RegisterBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class RegisterTest : AppTest() {
    /**
     * A complete RegisterBody for screens launched mid-flow, so they receive every field the
     * earlier steps would have filled in.
     */
    private fun body(phone: String) = RegisterBody(phone).apply {
        driverName = "王五"; gender = "男"; idCard = "330102199001011234"; licenseDate = "2015-06-01"
        cityId = "杭州市"; company = "杭州快行出行有限公司"; driverPwd = "654321"; driverType = "1"; serviceModuleIds = "2"
    }

    private fun forResult(a: Activity, code: Int): Intent {
        // Waits until the head of the for-result queue has the given request code, then pops and
        // returns it; a different code at the head keeps it waiting.
        waitUntil { shadowOf(a).peekNextStartedActivityForResult()?.requestCode == code }
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    /** ChooseAccountType → RegisterInfo with the driver's details typed and city/company picked from the server's lists. */
    private fun registerInfo(type: Int, phone: String): RegisterInfoActivity {
        val c = launch<ChooseAccountTypeActivity>(Intent(app, ChooseAccountTypeActivity::class.java).putExtra("data", RegisterBody())).get()
        c.findViewById<View>(type).performClick()
        // The account type is chosen by clicking the view id passed as type, and
        // RegisterInfoActivity is opened with request code 1.
        val a = launch<RegisterInfoActivity>(forResult(c, 1)).get()
        a.findViewById<View>(R.id.tv_submit).performClick()
        // Submitting before anything is filled in is refused with a toast.
        assertEquals("请完善注册资料", lastToast())
        mapOf(R.id.et_phone to phone, R.id.et_name to "王五", R.id.et_id_card to "330102199001011234", R.id.et_license_date to "2015-06-01",
            R.id.et_password to "654321").forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
        for ((id, s) in listOf(R.id.tv_city to "杭州市", R.id.tv_company to "杭州快行出行有限公司")) {
            a.findViewById<View>(id).performClick()
            // City and company each open a list dialog filled from the server. The test waits
            // until the dialog shows a view with the wanted text, clicks it, and checks the text
            // then appears on the form.
            waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && views(it.window!!.decorView, s).isNotEmpty() } == true }
            views(ShadowDialog.getLatestDialog().window!!.decorView, s)[0].performClick()
            assertEquals(s, a.text(id))
        }
        return a
    }

    @Test
    fun expressDriverRegistersAndOffersFaceAndBackupSteps() {
        val a = registerInfo(R.id.tvECDriver, "13900000021")
        a.findViewById<View>(R.id.tv_face).performClick()
        // Face registration opens with request code 3. The right title view opens the backup path
        // with code 4, carrying the typed phone.
        assertEquals(FaceRegisterActivity::class.java.name, forResult(a, 3).component!!.className)
        a.getRightView().performClick()
        assertEquals("13900000021", (forResult(a, 4).getSerializableExtra("data") as RegisterBody).phone)
        a.findViewById<View>(R.id.tv_submit).performClick()
        // Submit starts FinishRegisterActivity with code 2 and finishes with RESULT_OK, and the
        // server stores the driver with moduleId 2.
        assertEquals(FinishRegisterActivity::class.java.name, forResult(a, 2).component!!.className)
        assertEquals(true, a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("2", server.driver("13900000021")!!.get("moduleId").asString)
    }

    @Test
    fun ownCarNeedsTheModelFromVehicleTypeAndSendsIt() {
        val a = registerInfo(R.id.tvTaxiDriver, "13900000022")
        a.findViewById<RadioButton>(R.id.rb_own_car).isChecked = true
        mapOf(R.id.et_vehicle_no to "浙A88888", R.id.et_vehicle_color to "黑色", R.id.et_check_date to "2024-03-01")
            .forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
        a.findViewById<View>(R.id.tv_submit).performClick()
        // With own car checked, number plate, colour and check date are not enough; submit is
        // refused until a model is picked.
        assertEquals("请完善注册资料", lastToast())
        a.findViewById<View>(R.id.tv_model).performClick()
        val vt = forResult(a, 5)
        // VehicleTypeActivity is opened with request code 5 and asked for moduleId 3.
        assertEquals("3", vt.getStringExtra("moduleId"))
        shadowOf(a).receiveResult(vt, Activity.RESULT_OK, Intent().putExtra("id", "b2").putExtra("id2", "201").putExtra("name", "比亚迪 秦"))
        assertEquals("比亚迪 秦", a.text(R.id.tv_model))
        a.findViewById<View>(R.id.tv_submit).performClick()
        waitUntil { a.isFinishing }
        val d = server.driver("13900000022")!!
        // The picked name was split at its space into brand and model for the server record, which
        // stores moduleId 1.
        assertEquals(listOf("1", "比亚迪", "秦", "浙A88888"), listOf("moduleId", "brand", "model", "vehicleNo").map { d.get(it).asString })
    }

    @Test
    fun faceRegisterStopsBehindTheRefusedLicence() {
        val a = launch<FaceRegisterActivity>(Intent(app, FaceRegisterActivity::class.java).putExtra("data", body("13900000023"))).get()
        // Face activation fails, so after loading the tip shows its retry text.
        waitUntil { a.text(R.id.tv_tip) == "人脸检测未激活成功！点击重试" }
        a.findViewById<View>(R.id.tv_protocol).performClick()
        waitUntil { shadowOf(a).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name }
        // The protocol link opens WebViewActivity on the server's driver-protocol page.
        assertEquals(server.baseUrl + "h5/driverProtocol.html", nextStarted(a)!!.getStringExtra("url"))
        a.findViewById<View>(R.id.headView).performClick()
        val pick = forResult(a, 0)
        assertEquals(SelectPhotoDialog::class.java.name, pick.component!!.className)
        // The head view picks a photo with code 0, then crops it with code 1. A 40x40 JPEG written
        // to the cache dir is returned both as the picked uri and as the cropped path.
        val photo = File(app.cacheDir, "face.jpg").apply { outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra(SelectPhotoDialog.uriKey, "file://${photo.path}"))
        val crop = forResult(a, 1)
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("data", photo.path))
        // A cropped photo clears the tip at once and runs activation again, which fails again.
        assertEquals("", a.text(R.id.tv_tip))
        waitUntil { a.text(R.id.tv_tip) == "人脸检测未激活成功！点击重试" }
        a.findViewById<View>(R.id.tv_protocol_agree).performClick()
        a.findViewById<View>(R.id.tv_submit).performClick()
        assertEquals("请先上传有效的照片", lastToast())
        settle()
        // Submit is refused with a toast asking for a valid photo, and after settling no driver
        // exists on the server.
        assertNull(server.driver("13900000023"))
    }

    @Test
    fun backupSubmitRegistersAndClosesWithTheFinishPage() {
        val a = launch<FaceRegisterBackupActivity>(Intent(app, FaceRegisterBackupActivity::class.java).putExtra("data", body("13900000024"))).get()
        a.findViewById<View>(R.id.tv_confirm).performClick()
        val f = forResult(a, 2)
        assertEquals(FinishRegisterActivity::class.java.name, f.component!!.className)
        // Confirming registers the driver at once with moduleId 2 and starts the finish page with
        // code 2.
        assertEquals("2", server.driver("13900000024")!!.get("moduleId").asString)
        val done = launch<FinishRegisterActivity>(f).get()
        done.findViewById<View>(R.id.tv_confirm).performClick()
        // The finish page's result code is handed to the backup screen with receiveResult, after
        // which the backup screen finishes with RESULT_OK.
        shadowOf(a).receiveResult(f, shadowOf(done).resultCode, null)
        assertEquals(true, a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun vehicleTypeJumpsByInitialShowsHeadersAndReturnsTheModel() {
        var module: String? = null
        // Replaces the model-list route. It records the moduleId asked for and returns 78 brands,
        // three for each letter A to Z, each with one model.
        server.routes["common/modelList"] = { p ->
            module = p["moduleId"]
            ('A'..'Z').flatMap { c -> (1..3).map { mapOf("id" to "$c$it", "name" to "品牌$c$it", "initial" to "$c", "modelList" to listOf(mapOf("modelId" to "${c}0$it", "modelName" to "车$c$it"))) } }
        }
        val a = launch<VehicleTypeActivity>(Intent(app, VehicleTypeActivity::class.java).putExtra("moduleId", "2")).get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_brand)
        waitUntil { rv.adapter!!.itemCount == 78 }
        assertEquals("2", module)
        val bar = a.findViewById<View>(R.id.side_bar)
        val t = SystemClock.uptimeMillis()
        // Touches the side bar at 12.5/27 of its height, the centre of slot index 12 of 27 equal
        // slots. The list must then start at the first brand with initial M.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, bar.height * 12.5f / 27, 0))
        settle()
        val first = (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertEquals(a.carBrands.indexOfFirst { it.initial == "M" }, first)
        // The first visible row is the first of its initial and gets a 30 dp header offset. The
        // next row shares that initial and gets only a 1 px gap.
        val offsets = (0..1).map { i -> Rect().also { rv.getItemDecorationAt(0).getItemOffsets(it, rv.getChildAt(i), rv, RecyclerView.State()) }.top }
        assertEquals(listOf((30 * a.resources.displayMetrics.density).toInt(), 1), offsets)
        rv.findViewHolderForAdapterPosition(first)!!.itemView.performClick()
        val dl = a.findViewById<DrawerLayout>(R.id.dl_root)
        // Draws the window repeatedly so the drawer's opening moves forward frame by frame before
        // its state is checked.
        repeat(20) { a.window.decorView.draw(Canvas(Bitmap.createBitmap(a.window.decorView.width, a.window.decorView.height, Bitmap.Config.ARGB_8888))); settle(30) }
        assertEquals(true, dl.isDrawerOpen(GravityCompat.END))
        // The clicked brand's name turns the accent colour.
        assertEquals(ContextCompat.getColor(a, R.color.colorAccent), rv.findViewHolderForAdapterPosition(first)!!.itemView.findViewById<TextView>(R.id.tv_name).currentTextColor)
        val brand = a.carBrands[first]
        a.findViewById<RecyclerView>(R.id.rv_type).run { findViewHolderForAdapterPosition(0)!!.itemView.performClick() }
        val r = shadowOf(a).resultIntent
        // Clicking the first model returns the brand id, the model id and a "brand model" name,
        // then the screen finishes.
        assertEquals(listOf(brand.id, brand.modelList!![0].modelId, "${brand.name} ${brand.modelList!![0].modelName}"), listOf("id", "id2", "name").map { r.getStringExtra(it) })
        assertEquals(true, a.isFinishing)
    }
}

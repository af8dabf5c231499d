/*
 * Splash screen that waits three seconds and then opens the login or main screen, depending on
 * whether a user id is stored. Alongside the timer it fetches the app settings and uses them to
 * switch request signing on or off. The isPause and shouldGoMain flags work together: if the timer
 * fires while the activity is paused, navigation is postponed until onResume, so a new screen is
 * never started from the background.
 */
package cn.torvotra.wydriver.ui

import android.os.Bundle
import android.view.WindowManager
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.ApiService
import cn.torvotra.wydriver.net.BaseSubscriber
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.torvotra.wydriver.ui.user.LoginActivity
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applyFlowableSchedulers
import cn.kt.baselib.utils.optBoolean
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class LauncherActivity : BaseActivity() {
    private var type = 0
    private var shouldGoMain = false
    private var isPause = false
    private var url = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The one delayed emission is the single trigger for goMain unless the activity is paused
        // at that moment.
        Flowable.just("").delay(3000, TimeUnit.MILLISECONDS).applyFlowableSchedulers().subscribe(object : BaseSubscriber<String>(this) {
            override fun onNext(t: String?) {
                super.onNext(t)
                if (isPause) {
                    shouldGoMain = true
                } else {
                    goMain()
                }

            }
        })
        getAppSetting()
    }

    override fun onResume() {
        super.onResume()
        // Cleared before the check, so a postponed navigation runs on the first resume after the
        // timer has fired.
        isPause = false
        if (shouldGoMain) {
            goMain()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
    }

    private fun goMain() {
        val mmkv = MMKV.defaultMMKV()
        // A null or empty stored id sends the user to LoginActivity; any other value goes to
        // MainActivity.
        val userId = mmkv.decodeString("userId")
        if (userId.isNullOrEmpty()) {
            startActivity<LoginActivity>()
        } else {
            startActivity<MainActivity>()
        }
        // Finishing removes the splash screen, so going back from the next screen does not return
        // here.
        this.finish()
    }

    private fun getAppSetting() {
        // Passing true makes showToast return true for this request; the activity serves as both
        // view arguments.
        ApiService.request(ApiConfig.getApiService(), "api/querySet").applyFlowableSchedulers().subscribe(SettingSubscriber(true, this, this))
    }

    private fun getData() {
    }

    inner class SettingSubscriber(private val shouldShowToast: Boolean, private val view: BaseView, baseView: BaseView?) : RespSubscriber<JsonObject>(baseView) {
        override fun onSuccess(result: JsonObject?, message: String?) {
            // A null result leaves the signing flag unchanged.
            result?.let {
                // The "signOpen" field of the settings response decides whether encryption is
                // enabled app-wide.
                MApplication.setEncryptEnabled(it.optBoolean("signOpen"))
                getData()
            }

        }

        override fun showToast(): Boolean {
            return shouldShowToast
        }

        override fun onError(code: Int, message: String) {
            super.onError(code, message)
        }

    }
}

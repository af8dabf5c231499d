/*
 * Collects the extension helpers shared across the app: process and application checks, OkHttp
 * JSON request bodies, a contacts lookup, a Fresco bitmap fetch, clearing saved login keys, a
 * package check, exception forwarding, and subscribing Flowable responses through RespSubscriber.
 * toRequestBody and clearLoginInfo share the random_key entry in the default MMKV store: the first
 * reads it when signing and the second removes it. The inline helpers run the caller's lambdas in
 * place, and crossinline is needed wherever a lambda is called from inside an anonymous subscriber
 * object.
 */
package cn.torvotra.wydriver.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.text.TextUtils
import android.util.Base64
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.RespSubscriber
import cn.kt.baselib.BaseApplication
import cn.kt.baselib.view.BaseView
import cn.kt.baselib.utils.applySchedulers
import cn.kt.baselib.utils.sign
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.tencent.mmkv.MMKV
import io.reactivex.Flowable
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Runs next only when the receiver is MApplication; any other Application type skips it silently.
 */
inline fun Application.isCApp(next: (MApplication) -> Unit) {
    // The smart cast hands next the same instance, already typed as MApplication.
    if (this is MApplication) {
        next.invoke(this)
    }
}

/**
 * 判断当前应用运行的进程是否是主进程,是则执行 next
 */
inline fun Application.isMainProcess(next: () -> Unit) {
    // 获取当前进程的 ID
    val pid = Process.myPid()
    // Stays empty if no running process matches this pid, and then next is not run.
    var processName = ""
    // 获取 manager
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // 遍历运行中的应用进程信息，一个应用可能有多个进程
    @Suppress("LoopToCallChain")
    for (process in manager.runningAppProcesses ?: listOf()) {
        // 根据 ID 获取进程信息
        if (process.pid == pid) {
            // 保存当前进程名
            processName = process.processName
        }
    }
    // 如果进程名与包名相同，则执行 next
    if (TextUtils.equals(processName, packageName)) { // 发现与包名相同的进程
        // next runs synchronously on the calling thread, at most once.
        next.invoke()
    }
}

/**
 * With encryption off the map is sent as plain JSON; with it on, the JSON becomes Base64 and is
 * wrapped with a signature.
 */
fun Map<String, Any?>?.toRequestBody(): RequestBody {
    if (!MApplication.isEncryptEnabled()) {
        val mediaType = MediaType.parse("application/json; charset=utf-8")
        // For example, {"a":1} is sent unchanged as the body {"a":1}.
        return RequestBody.create(mediaType, JSONObject(this).toString())
    }
    var param: Map<String, Any?>? = this
    if (param == null) {
        // A null map is sent as the encoding of {}.
        param = HashMap<String, String>()
    }
    // LinkedHashMap keeps object ahead of sign in insertion order.
    val sendMap = LinkedHashMap<String, String?>()
    val jsonText = JSONObject(param).toString()
    // For example, the JSON text {"a":1} encodes to eyJhIjoxfQ==, and NO_WRAP keeps the Base64 on
    // one line with no inserted breaks.
    val objectStr =
        Base64.encodeToString(jsonText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    sendMap["object"] = objectStr
    // The signature covers the Base64 text with the stored random_key appended, so both sides need
    // the same key.
    val sign = sign(objectStr + MMKV.defaultMMKV().decodeString("random_key"))
    sendMap["sign"] = sign
    val mediaType = MediaType.parse("application/json; charset=utf-8")
    // The final body is a two-field JSON object, {"object": <Base64>, "sign": <signature>}, and
    // does not contain the caller's fields.
    return RequestBody.create(mediaType, JSONObject(sendMap).toString())
}

/**
 * The extension and this function both compile to a static method taking one Map, so the JVM name
 * must differ, and Java callers use toRequestBodyOf.
 */
@JvmName("toRequestBodyOf")
fun toRequestBody(map: Map<String, Any?>?): RequestBody = map.toRequestBody()

/**
 * Returns [display name, phone number], or null if the context or uri is null or the query finds
 * no row.
 */
fun Context?.getPhoneContacts(uri: Uri?): Array<String>? {
    if (this == null) {
        return null
    }
    if (uri == null) {
        return null
    }
    // A null column value stays "".
    val contact = Array<String>(2) { "" }
    //查询
    // use closes the cursor on every path, an empty result or a failed read included.
    contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            //取得联系人
            contact[0] =
                cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
                    ?: ""
            //取得电话信息
            contact[1] =
                cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)) ?: ""
            // This return leaves getPhoneContacts itself because use is inline, so only the first
            // row is ever read.
            return contact
        }
    }
    // This is reached when the query gives no cursor or the cursor has no rows.
    return null

}

inline fun String?.downLoadByFresco(crossinline onFinish: (Bitmap?) -> Unit) {
    // A null URL reports null once and returns without fetching.
    if (this == null) return onFinish.invoke(null)
    val imagePipeline = Fresco.getImagePipeline()
    val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this)).build()
    // No caller context is passed, and the result arrives only through the subscriber below.
    val dataSource = imagePipeline.fetchDecodedImage(request, null)

    dataSource.subscribe(object : BaseBitmapDataSubscriber() {
        // CallerThreadExecutor runs this on the delivering thread, and Fresco may release the
        // bitmap after it returns, so callers must copy it to keep it.
        override fun onNewResultImpl(bitmap: Bitmap?) {
            onFinish.invoke(bitmap)
        }

        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            // A failed fetch also reports null, so onFinish cannot tell a failure from a missing
            // URL.
            onFinish.invoke(null)
        }

    }, CallerThreadExecutor.getInstance())
}

/**
 * Removing random_key means later encrypted requests are signed without the old key.
 */
fun Any.clearLoginInfo() {
    // The receiver is unused; declaring the function on Any lets any class call it without a
    // qualifier.
    MMKV.defaultMMKV().removeValueForKey("userId");
    MMKV.defaultMMKV().removeValueForKey("random_key");
    MMKV.defaultMMKV().removeValueForKey("user_token");
    MMKV.defaultMMKV().removeValueForKey("userPhone");
    MMKV.defaultMMKV().removeValueForKey("userPhoneCode");
    MMKV.defaultMMKV().removeValueForKey("bankName");
    MMKV.defaultMMKV().removeValueForKey("bankCard");
    MMKV.defaultMMKV().removeValueForKey("bankCardUserName");
    MMKV.defaultMMKV().removeValueForKey("userFaceUrl");
    MMKV.defaultMMKV().removeValueForKey("userType");
}

/**
 * True only if the package exists and has at least one ACTION_MAIN activity; an unknown package
 * gives false.
 */
fun Context.checkInstallState(packageName: String): Boolean {
    return try {
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val resolveIntent = Intent(Intent.ACTION_MAIN, null)
        resolveIntent.setPackage(packageInfo.packageName)
        @SuppressLint("WrongConstant")
        val resolveInfoList =
            packageManager.queryIntentActivities(resolveIntent, 0)
        // Only whether the list has a first element matters, so an empty list gives null and
        // therefore false.
        val resolveInfo: ResolveInfo? = if (resolveInfoList.iterator().hasNext()) {
            resolveInfoList.iterator().next()
        } else null
        resolveInfo != null

    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
        false
    }
}

/**
 * Forwards e to BaseApplication.handleException only when the context is an Activity whose
 * application is a BaseApplication; a null context, a null throwable or any other context drops it
 * silently.
 */
fun Context?.writeException(e: Throwable?) {
    // 分发
    this ?: return
    e ?: return
    (this as? Activity)?.application?.let {
        (it as? BaseApplication)?.handleException(e)
    }
}

/**
 * 普通onNext 处理 默认有错误提示
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: BaseView,
    errorToast: Boolean = true,
    crossinline success: (msg: String?, data: T?) -> Unit
) {
    // The reified T lets the anonymous RespSubscriber<T> carry the caller's concrete type, and
    // success receives (msg, data), the reverse of onSuccess's (resp, msg) order.
    applySchedulers()
        .subscribe(object : RespSubscriber<T>(helper) {

            override fun onSuccess(resp: T?, msg: String?) {
                success.invoke(msg, resp)
            }

            // errorToast reaches RespSubscriber only through showToast.
            override fun showToast(): Boolean {
                return errorToast
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
}

/**
 * Same as the other overload, but error runs after RespSubscriber's own handling, including any
 * toast.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: BaseView,
    errorToast: Boolean = true,
    crossinline success: (msg: String?, data: T?) -> Unit,
    crossinline error: (code: Int, msg: String) -> Unit
) {
    applySchedulers().subscribe(object : RespSubscriber<T>(helper) {

        override fun onSuccess(resp: T?, msg: String?) {
            success.invoke(msg, resp)
        }

        override fun showToast(): Boolean {
            return errorToast
        }

        override fun onError(code: Int, msg: String) {
            super.onError(code, msg)
            error.invoke(code, msg)
        }
    })
}

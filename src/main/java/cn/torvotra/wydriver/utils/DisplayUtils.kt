/*
 * Maps the display rotation to an Activity orientation constant and applies a requested
 * orientation, while the face-detection angle is always all-around.
 */
package cn.torvotra.wydriver.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.WindowManager
import com.arcsoft.face.FaceEngine

object DisplayUtils {
    /**
     * This table is indexed by Surface rotation in order, so ROTATION_90 (1) gives
     * SCREEN_ORIENTATION_LANDSCAPE, and masking with 3 maps 5 like 1.
     */
    private val screenOrientations = intArrayOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

    /**
     * 屏幕旋转（Surface.ROTATION_0..270）
     */
    fun getDisplayRotation(ctx: Context): Int =
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation

    /**
     * 人脸检测角度：全角度
     */
    fun getFaceOrientation(ctx: Context): Int = FaceEngine.ASF_OP_ALL_OUT

    /**
     * 屏幕旋转对应的 Activity 方向
     */
    fun getScreenOrientation(rotation: Int): Int = screenOrientations[rotation and 3]

    fun setDisplayOrientation(activity: Activity, orientation: Int) {
        activity.requestedOrientation = orientation
    }
}

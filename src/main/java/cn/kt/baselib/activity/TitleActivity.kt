/*
 * Wraps any content view in a vertical layout under a 48dp white title bar. The bar is made of
 * three lazily built text views: back at the start, the activity title in the centre, and a right
 * view at the end. Both setContentView overloads go through the view version, so layouts given as
 * a resource get the bar too. onTitleChanged mirrors setTitle into the bar, and the support action
 * bar is hidden so only this bar shows.
 */
package cn.kt.baselib.activity

import cn.torvotra.wydriver.R
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.jetbrains.anko.dip

/** An activity whose content sits below a title bar built here: back view, title and right view. */
open class TitleActivity : BaseActivity() {
    /**
     * Back runs onBackPressed, so a subclass that overrides it, like WebViewActivity going back in
     * history, also controls this view.
     */
    val backView: TextView by lazy { barText("返回", Gravity.START).apply { setOnClickListener { onBackPressed() } } }
    private val titleView: TextView by lazy { barText("", Gravity.CENTER).apply { textSize = 18f } }
    /**
     * Given a resource id so it can be found with findViewById.
     */
    val tv_right: TextView by lazy { barText("", Gravity.END).apply { id = R.id.tv_right } }
    /**
     * Built on first access, which also creates all three text views. setContentView then places
     * it above the content.
     */
    val toolbar: View by lazy {
        FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(backView)
            addView(titleView)
            addView(tv_right)
        }
    }

    /**
     * Each text fills the bar's height, centres its text vertically, and sits at the given
     * horizontal gravity inside the FrameLayout.
     */
    private fun barText(label: String, gravity: Int) = TextView(this).apply {
        text = label
        textSize = 15f
        setTextColor(Color.DKGRAY)
        this.gravity = Gravity.CENTER_VERTICAL
        setPadding(dip(15), 0, dip(15), 0)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity)
    }

    fun getTitleBar(): View = toolbar

    fun getRightView(): TextView = tv_right

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
    }

    override fun setContentView(layoutResID: Int) {
        // Inflated with no parent, so the root's own layout params are replaced by the ones set
        // below.
        setContentView(layoutInflater.inflate(layoutResID, null))
    }

    override fun setContentView(view: View) {
        super.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dip(48)))
            // A zero height with weight 1 lets the content take all the space left under the bar.
            addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    /**
     * The platform calls this when the title is set, so assigning title updates the bar.
     */
    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        titleView.text = title
    }
}

/*
 * Drives the country-code picker end to end: waits for the list, checks the four regions pinned at
 * its top, types a search key, expects exactly one matching row, taps it and reads the code handed
 * back. The two tests differ only in the key and the expected row.
 */
package cn.torvotra.wydriver.ui.user

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.torvotra.wydriver.AppTest
import cn.torvotra.wydriver.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SelectCountryCodeActivityTest : AppTest() {
    /**
     * Walks the whole view tree, and isShown also needs every ancestor to be visible, so rows in
     * hidden sections are left out.
     */
    private fun rows(v: View): List<TextView> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { rows(v.getChildAt(it)) }
        is TextView -> if (v.isShown && v.id == R.id.tv_content) listOf(v) else listOf()
        else -> listOf()
    }

    /** Opens the picker, searches [key], checks that only [found] is shown, taps it and returns the code handed back. */
    private fun searchAndPick(key: String, found: String): String? {
        val a = launch<SelectCountryCodeActivity>().get()
        val shown = { rows(a.window.decorView).map { it.text.toString() } }
        waitUntil { shown().size > 4 }
        assertEquals(listOf("中国 +86", "中国香港 +852", "中国澳门 +853", "中国台湾 +886"), shown().take(4))
        settle(400)
        a.findViewById<EditText>(R.id.et_content).setText(key)
        // The search has been applied once the first pinned row is gone.
        waitUntil { "中国 +86" !in shown() }
        assertEquals(listOf(found), shown())
        var v: View = rows(a.window.decorView)[0]
        // The text view is not clickable itself, so climb to the ancestor row that holds the click
        // listener.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        // The code comes back without the plus sign: picking "日本 +81" returns "81".
        return shadowOf(a).resultIntent.getStringExtra("code")
    }

    @Test
    fun searchByNameThenPickReturnsTheCode() = assertEquals("81", searchAndPick("日本", "日本 +81"))

    @Test
    fun defaultCountryFoundBySearchReturnsItsCode() = assertEquals("853", searchAndPick("澳门", "中国澳门 +853"))
}

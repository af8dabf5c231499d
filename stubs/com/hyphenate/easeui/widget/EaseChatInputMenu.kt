// Stand-in for EaseUI's EaseChatInputMenu: a text field, a send button and a row of extend-menu items, built in code.
package com.hyphenate.easeui.widget

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class EaseChatInputMenu(context: Context) : LinearLayout(context) {
    val editText = EditText(context).apply { id = resources.getIdentifier("et_sendmessage", "id", context.packageName) }
    val sendButton = Button(context).apply { text = "发送" }
    private val extendMenu = LinearLayout(context)
    var onExtendMenuItemClick: ((Int) -> Unit)? = null

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(sendButton)
        })
        addView(extendMenu)
    }

    /**
     * Adds a plain text button, whereas EaseUI's version also takes an icon and a click listener
     * for each item.
     */
    fun registerExtendMenuItem(name: String, itemId: Int) {
        extendMenu.addView(Button(context).apply {
            text = name
            id = itemId
            setOnClickListener { onExtendMenuItemClick?.invoke(itemId) }
        })
    }
}

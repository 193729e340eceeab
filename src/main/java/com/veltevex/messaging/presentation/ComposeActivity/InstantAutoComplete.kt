/*
 * Makes the multi-entry autocomplete field open its suggestion list as soon as it gains focus, and
 * filter on any text, even an empty field. onTextChanged also rewrites the text as the user edits.
 * A lone newline clears the field, a comma just typed gets a trailing space, and newlines become
 * ", " separators. Each rewrite calls setText, which runs onTextChanged again, so isInProcess is
 * set before the rewrite and cleared after it.
 */
package com.veltevex.messaging.presentation.ComposeActivity

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.util.AttributeSet
import android.widget.MultiAutoCompleteTextView

class InstantAutoComplete : MultiAutoCompleteTextView {
    /**
     * True only while onTextChanged is rewriting the text. The nested call that setText triggers
     * then returns right after the superclass call, so it cannot rewrite a second time.
     */
    var isInProcess = false // 防止递归重入

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) :
            super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle) {
    }

    // 获得焦点时使之出现下拉列表
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Without an adapter there is nothing to filter or show, so focus alone does nothing.
        if (adapter != null && focused) {
            // 下拉内容重置
            performFiltering(text, 0)
            // 显示下拉
            showDropDown()
        }
    }

    // 文本改变操作：防递归；换行符替换为", "，逗号后补空格
    override fun onTextChanged(
        text: CharSequence?, start: Int,
        lengthBefore: Int, lengthAfter: Int
    ) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // 防止递归重入
        if (isInProcess) {
            return
        }
        isInProcess = true
        // An empty text or a missing adapter skips every rewrite, but the flag is still cleared
        // below.
        if (adapter != null && text != null && text.length > 0) {
            if (text.toString() == "\n") {
                // 若只为\n，则认为是清空文本
                setText("")
            } else if (lengthAfter > lengthBefore && text.last() == ',') {
                // 英文逗号后补一个空格
                setText("${text} ")
                setSelection(text.length + 1)
            } else {
                // 替换所有换行符
                val t1 = text.toString().replace(Regex("\\n"), ", ")
                // Example: "ann, \nbob" becomes "ann, , bob" after the first replace, then "ann,
                // bob" after the second.
                val t2 = t1.toString().replace(Regex(", , "), ", ")
                // Only a changed text is set again, so typing mid-text keeps the caret there.
                if (t2 != text.toString()) {
                    this.setText(t2)
                    this.setSelection(t2.length)
                }
                // 更新过滤结果
                this.performFiltering(t2.toString(), 0)
                // 若有长度变化且满足条件则显示下拉列表
                val deltaLength = lengthAfter - lengthBefore
                // Typing one character gives a delta of 1, so no delayed popup appears. Pasting
                // three or more characters at once shows the list after 300 ms.
                if (deltaLength > 2) {
                    // 延迟弹出下拉列表
                    Handler().postDelayed({this.showDropDown()},300)
                }

            }
        }
        isInProcess = false
    }

    

    //所有文字都符合下拉
    override fun enoughToFilter(): Boolean {
        // Ignoring the threshold lets filtering start with zero characters typed, which is what
        // lets onFocusChanged show the full list on an empty field.
        return true
    }

}

/*
 * Collects a free-text reason in a dialog that back press and outside taps can't cancel, so only
 * the OK button closes it. Every edit of the text field posts the full current text to
 * overdueReasonData, which callers observe. Closing the dialog posts nothing further, so the last
 * typed text stays as the value.
 */
package com.veltevex.messaging.presentation.TaskDetailsActivity.OverdueReasonDialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.MutableLiveData

import com.veltevex.messaging.R

class OverdueReasonDialog(context: Context) : Dialog(context) {

    /**
     * Stays null until the user first types.
     */
    val overdueReasonData: MutableLiveData<String> = MutableLiveData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_overdue_reason)
        setCancelable(false)

        findViewById<EditText>(R.id.et_overdue_reason).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    overdueReasonData.postValue(s.toString())
                }
            })
        }

        findViewById<TextView>(R.id.btn_ok).setOnClickListener {
            dismiss()
        }
    }

}

/*
 * Shows a dialog that explains why the app needs some runtime permissions, then requests them
 * through the activity or fragment the request was built from. The Builder collects the title,
 * text, permissions and request code, and build hands them to the private constructor. Its init
 * block picks the dialog context from that host. Callers check needAskPermissions first and then
 * call ask. Allow forwards the stored permissions and code to the host's requestPermissions, so
 * the outcome arrives in the host's permission callback, while Cancel passes the code to the
 * listener. dismiss and isShowing act on the last dialog that ask created.
 */
package com.veltevex.messaging.disclosure

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.veltevex.messaging.R

class DisclosureRequest private constructor(
    private var dialogTitle: String,
    private var description: String,
    private var act: AppCompatActivity?,
    private var frg: Fragment?,
    private var permissions: Array<out String>?,
    private var code: Int,
    private val listener: OnUserCancelPermissions
) {

    interface OnUserCancelPermissions {
        fun onUserCancelledPermissions(code: Int)
    }

    private var alertDialog: AlertDialog? = null
    private var context: Context? = null

    class Builder {
        private val context: Context
        private val onUserCancelListener: OnUserCancelPermissions
        private var dialogTitle = ""
        private var description = ""
        private var permissions: Array<out String>? = null
        /**
         * Stays Int.MIN_VALUE unless permission() is called, and is then passed unchanged to
         * requestPermissions and to the cancel listener.
         */
        private var code = Int.MIN_VALUE
        private var act: AppCompatActivity? = null
        private var frg: Fragment? = null

        constructor(context: AppCompatActivity, listener: OnUserCancelPermissions) {
            // The application context only resolves string resources in title() and disclosure();
            // the dialog itself uses the activity, chosen in init.
            this.context = context.applicationContext
            act = context
            onUserCancelListener = listener
        }

        constructor(context: Fragment, listener: OnUserCancelPermissions) {
            // requireContext throws if the fragment is not attached, so this builder can only be
            // created once the fragment has a context.
            this.context = context.requireContext()
            frg = context
            onUserCancelListener = listener
        }

        fun title(title: String): Builder {
            dialogTitle = title
            return this
        }

        fun title(@StringRes title: Int): Builder {
            dialogTitle = context.getString(title)
            return this
        }

        fun permission(
            requestCode: Int,
            vararg permissions: String
        ): Builder {
            // Each call replaces the earlier permissions and code rather than adding to them.
            this.permissions = permissions
            code = requestCode
            return this
        }

        fun disclosure(disclosure: String): Builder {
            description = disclosure
            return this
        }

        fun disclosure(@StringRes disclosure: Int): Builder {
            description = context.getString(disclosure)
            return this
        }

        fun build(): DisclosureRequest {
            return DisclosureRequest(dialogTitle, description, act, frg, permissions, code, onUserCancelListener)
        }
    }

    /**
     * Each Builder constructor sets only one of act or frg, so only one branch runs; a detached
     * fragment leaves context null, and ask and needAskPermissions then fail on context!!.
     */
    init {
        if (act != null) {
            context = act
        }
        if (frg != null) {
            context = frg!!.context
        }
    }

    /**
     * Counts the permissions already granted and returns true if any is missing; for example, 3
     * permissions with 2 granted gives 2 != 3, so true, while no permissions gives 0 == 0, so
     * false.
     */
    fun needAskPermissions(): Boolean {
        val permissionsCount = permissions?.size ?: 0
        var currentGranted = 0
        permissions?.forEach { permission ->
            if (ActivityCompat.checkSelfPermission(
                    context!!,
                    permission
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                currentGranted++
            }
        }
        return currentGranted != permissionsCount
    }

    fun ask() {
        alertDialog = AlertDialog.Builder(context!!)
            .setTitle(dialogTitle)
            .setMessage(description)
            .setCancelable(false)
            .setPositiveButton(
                R.string.allow
            ) { dialog, which ->
                if (act != null) {
                    // Falls back to an empty array when permission() was never called.
                    act!!.requestPermissions(
                        if (permissions != null) permissions!! else arrayOfNulls(
                            0
                        ), code
                    )
                }
                if (frg != null) {
                    frg!!.requestPermissions(
                        if (permissions != null) permissions!! else arrayOf(),
                        code
                    )
                }
            }
            .setNegativeButton(
                R.string.cancel
            ) { dialog, which -> listener.onUserCancelledPermissions(code) }
            .create()
        // Together with setCancelable(false), this means the dialog closes only through its
        // buttons or dismiss().
        alertDialog!!.setCanceledOnTouchOutside(false)
        alertDialog!!.show()
    }

    fun dismiss() {
        alertDialog?.dismiss()
    }

    /**
     * Returns false before ask has ever been called.
     */
    val isShowing: Boolean
        get() = alertDialog?.isShowing ?: false

}

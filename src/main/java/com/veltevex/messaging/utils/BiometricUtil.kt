/*
 * Wraps AndroidX biometric authentication and a one-time opt-in dialog behind static helpers on
 * the companion. A caller first uses hasBiometricAuthenticator or biometricType to decide whether
 * biometrics apply, then calls showBiometricPrompt, whose outcome comes back later through the
 * small two-method callback interface. getAuthenticationCallback adapts that interface to the
 * library callback, so the caller sees one success method and one error method.
 * showBiometricDialog shares the "is_biometric" and "is_biometric_configured" settings keys, which
 * it reads and writes through SettingsLocalData.
 */
package com.veltevex.messaging.utils

import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.veltevex.messaging.R
import com.veltevex.messaging.data.local.SettingsLocalData

class BiometricUtil {

    enum class BiometricType{
        FINGERPRINT, FACE, IRIS, NONE
    }

//<editor-fold desc="Biometric Prompt">
    interface BiometricPromptAuthenticationCallback{
        fun onSuccess()
        /**
         * Receives real authentication errors and also each unrecognised attempt, which arrives
         * with code -1.
         */
        fun onError(errorCode: Int, errString: CharSequence)
    }

    companion object {
        @JvmStatic
        fun showBiometricPrompt(activity: FragmentActivity, authenticationCallback: BiometricPromptAuthenticationCallback){
            // Uses the main executor, so the callback methods run on the main thread and may touch
            // UI directly.
            val executor = ContextCompat.getMainExecutor(activity)
            val biometricPrompt = BiometricPrompt(activity, executor, getAuthenticationCallback(authenticationCallback))
            // Confirmation is turned off so a passive match such as a face completes without an
            // extra tap, and a negative button text is set for the Cancel action.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.authentication_with_biometric))
                .setNegativeButtonText(activity.getString(R.string.cancel))
                .setConfirmationRequired(false)
                .build()
            // Returns at once; the result arrives later through the adapted callback.
            biometricPrompt.authenticate(promptInfo)
        }

        @JvmStatic
        fun hasBiometricAuthenticator(context: Context?): Boolean{
            // On API 30 and later either weak or strong biometrics count, while older versions use
            // the no-argument check; the context must not be null, because the !! throws
            // otherwise.
            val canAuth: Int = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager.from(context!!).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.BIOMETRIC_STRONG
                )
            } else {
                BiometricManager.from(context!!).canAuthenticate()
            }

            // Any other status, such as no hardware or nothing enrolled, gives false.
            return canAuth == BiometricManager.BIOMETRIC_SUCCESS
        }

        private fun getAuthenticationCallback(authenticationCallback: BiometricPromptAuthenticationCallback): BiometricPrompt.AuthenticationCallback {
            return object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // The caller is told before the base class runs.
                    authenticationCallback.onError(errorCode, errString)
                    super.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    Log.e("BiometricPrompt", "onAuthenticationSucceeded")
                    authenticationCallback.onSuccess()
                    super.onAuthenticationSucceeded(result)
                }
                override fun onAuthenticationFailed() {
                    // This fires when a biometric is read but not matched and the prompt stays
                    // open, so onError may be called several times before a final result.
                    authenticationCallback.onError(-1, "Authentication Failed")
                    super.onAuthenticationFailed()
                }
            }
        }

        /**
         * Reports sensor hardware only and ignores enrollment; hasBiometricAuthenticator is the
         * check for usable biometrics.
         */
        fun biometricType(context: Context): BiometricType{
            val version = Build.VERSION.SDK_INT
            val pm = context.packageManager
            return when {
                // The face and iris feature constants exist only from API 29, hence this guard.
                version >= Build.VERSION_CODES.Q -> {
                    when {
                        // The order picks a single type, so a device with both face and
                        // fingerprint reports FACE.
                        pm.hasSystemFeature(PackageManager.FEATURE_FACE) -> BiometricType.FACE
                        pm.hasSystemFeature(PackageManager.FEATURE_IRIS) -> BiometricType.IRIS
                        pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) -> BiometricType.FINGERPRINT
                        else -> BiometricType.NONE
                    }
                }
                // From API 23 up to API 28 only fingerprint can be detected; older versions always
                // give NONE.
                version >= Build.VERSION_CODES.M -> if (pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) BiometricType.FINGERPRINT
                                                    else BiometricType.NONE
                else -> BiometricType.NONE
            }
        }

//</editor-fold>
//<editor-fold desc="Biometric Dialog">
        @JvmStatic
        fun showBiometricDialog(
            context: Context,
            appName: String
        ) {
            // It defaults to false, so on first run the dialog is shown.
            val isBiometricConfigured = SettingsLocalData.getInstance().getBoolean(
                "is_biometric_configured", false
            )
            // Once either button has been pressed, the dialog is never shown again until this flag
            // is cleared.
            if (isBiometricConfigured) {
                return
            }

            context.let {
                val builder = AlertDialog.Builder(it)

                // The dialog cannot be cancelled, so the user must pick Yes or No and the
                // configured flag gets set either way.
                builder.setTitle(context.getString(R.string.biometric_dialog_message, appName))
                    .setCancelable(false)
                    .setPositiveButton(it.getString(R.string.yes)) { _, _ ->
                        SettingsLocalData.edit()(
                            "is_biometric",
                            true
                        )
                        // Both buttons mark the choice as configured; they differ only in the
                        // "is_biometric" value.
                        SettingsLocalData.edit()(
                            "is_biometric_configured",
                            true
                        )
                    }
                    .setNegativeButton(it.getString(R.string.no)) { _, _ ->
                        SettingsLocalData.edit()(
                            "is_biometric",
                            false
                        )
                        SettingsLocalData.edit()(
                            "is_biometric_configured",
                            true
                        )
                    }

                // Create and show the AlertDialog
                builder.show()
            }
        }
//</editor-fold>
    }
}

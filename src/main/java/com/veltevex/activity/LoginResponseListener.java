/*
 * Handles the login request's outcome for HomeActivity, which passes in the dialog's button, a
 * preference store, the typed credentials and the authenticate model. Every callback posts its
 * work to homeActivity.mHandler rather than touching views directly, and every path re-enables
 * positiveButton. A non-empty project list saves or blanks the remembered credentials, hands the
 * model and projects to the activity, closes the credential dialog and opens the terms dialog;
 * every other outcome only shows a message.
 */
package com.veltevex.activity;

import android.content.SharedPreferences;
import android.widget.Button;

import com.veltevex.R;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.ProjectModel;
import com.veltevex.terms.TermsConditionsDialogFragment;

class LoginResponseListener implements OnResponseListener<ProjectModel []> {

    final HomeActivity homeActivity;
    final Button positiveButton;
    final SharedPreferences preferences;
    final String loginText;
    final String passwordText;
    final AuthenticateModel authenticateModel;

    LoginResponseListener(HomeActivity homeActivity, Button positiveButton, SharedPreferences preferences, String loginText, String passwordText, AuthenticateModel authenticateModel) {
        this.homeActivity = homeActivity;
        this.positiveButton = positiveButton;
        this.preferences = preferences;
        this.loginText = loginText;
        this.passwordText = passwordText;
        this.authenticateModel = authenticateModel;
    }

    @Override
    public void onSuccess(final ProjectModel[] result, int code) {
        // Posted separately and first, so the button is re-enabled even when the result is null or
        // empty and only the no-projects message follows.
        homeActivity.mHandler.post(() -> positiveButton.setEnabled(true));
        if (result != null && result.length > 0) {
            homeActivity.mHandler.post(() -> {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("allowSave", homeActivity.rememberCredentials.isChecked());
                if (homeActivity.rememberCredentials.isChecked()) {
                    editor.putString("e-mail", loginText);
                    editor.putString("password", passwordText);
                } else {
                    editor.putString("e-mail", "");
                    editor.putString("password", "");
                    homeActivity.mEmailStr = "";
                    homeActivity.mPassword = "";
                }
                // commit writes synchronously on the handler's thread, so the stored values are on
                // disk before the dialogs change.
                editor.commit();
                // The in-memory email and password are cleared on both branches; only the stored
                // preference values depend on the checkbox.
                homeActivity.mEmailStr = "";
                homeActivity.mPassword = "";
                homeActivity.mAuthModel = authenticateModel;
                homeActivity.mCurrentProjectSet = result;
                homeActivity.mRequestCredentials.dismiss();
                new TermsConditionsDialogFragment().show(homeActivity.getSupportFragmentManager(), "DIALOG-TERMS");
                homeActivity.mTermsAndConditions = true;

            });
        } else {
            homeActivity.mHandler.post(() -> homeActivity.showMessage(R.string.message_no_projects_found));
        }
    }

    @Override
    public void onApiError(int code) {
        homeActivity.mHandler.post(() -> {
            this.positiveButton.setEnabled(true);
            // Any API error code is reported as a wrong user or password.
            homeActivity.showMessage(R.string.message_wrong_user_or_password);
        });
    }

    @Override
    public void onException(final Exception e) {
        homeActivity.mHandler.post(() -> {
            this.positiveButton.setEnabled(true);
            homeActivity.showMessage(R.string.message_have_network_problem);
        });
    }

    @Override
    public void onAuthError(int code, String errorMessage) {
        homeActivity.mHandler.post(() -> {
            this.positiveButton.setEnabled(true);
            // Unlike onApiError, this shows the server-supplied text instead of a fixed string.
            homeActivity.showAuthError(errorMessage);
        });
    }
}

/*
 * Loads the terms text in the background. It reads the stored copy, sends that copy's MD5 hash to
 * the repository, and returns either newly received text, which is also saved, or the stored copy.
 * Failures set the text to null, and an auth error records its code and message on the response.
 */
package com.veltevex.terms;

import android.content.Context;
import android.text.TextUtils;

import com.veltevex.core.BaseLoaderAndroidX;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.veltevex.utils.Utils;

public class TermsConditionLoader extends BaseLoaderAndroidX<DataServerResponse<String>> {

    public TermsConditionLoader(Context context) {
        super(context);
    }

    private String mTerms;

    @Override
    public DataServerResponse<String> loadInBackground() {
        final DataServerResponse<String> response = new DataServerResponse<>();
        mTerms = ServerManager.getInstance(getContext()).getRepository().getCurrentTermsText();
        String md5 = Utils.md5(mTerms);
        ServerManager.getInstance(getContext()).getRepository().getTermsAndConditionsText(md5, new OnResponseListener<String>() {
            @Override
            public void onSuccess(String result, int code) {
                if (!TextUtils.isEmpty(result)) {
                    mTerms = result;
                    ServerManager.getInstance(getContext()).getRepository().saveTermsText(result);
                }
            }

            @Override
            public void onApiError(int code) {
                mTerms = null;
            }

            @Override
            public void onException(Exception ex) {
                mTerms = null;
            }

            @Override
            public void onAuthError(int code, String message) {
                // The text is left unchanged here, so the stored copy is still returned alongside
                // the code.
                response.mCode = code;
                response.message = message;
            }
        });

        // Only changes the listener makes before getTermsAndConditionsText returns reach the
        // response; an empty success result keeps the stored text.
        response.mData = mTerms;
        return response;
    }
}

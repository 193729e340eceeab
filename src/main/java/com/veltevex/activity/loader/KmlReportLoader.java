/*
 * Loads the admin email address and, once it arrives, builds a plain-text report of every stored
 * KML entry by paging through the repository. loadInBackground hands a listener to getAdminEmails
 * and reads the shared AdminEmail right after that call returns, so the email and report are
 * present only if the success callback ran before then. prepareReport fills mReportText on that
 * same object, and auth failures copy their code and message onto the returned response.
 */
package com.veltevex.activity.loader;

import android.content.Context;

import com.veltevex.core.BaseLoader;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.server.ServerManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class KmlReportLoader extends BaseLoader<DataServerResponse<KmlReportLoader.AdminEmail>> {

    private final GeofencingRepository mRepository;

    public KmlReportLoader(Context context) {
        super(context);
        mRepository = ServerManager.getInstance(getContext()).getRepository();
    }

    @Override
    public DataServerResponse<AdminEmail> loadInBackground() {
        final DataServerResponse<AdminEmail> response = new DataServerResponse<>();
        // Created before the call so the anonymous listener can fill it; it is returned even when
        // no callback fills it, leaving mEmail and mReportText null.
        final AdminEmail adminEmail = new AdminEmail();

        mRepository.getAdminEmails(new OnResponseListener<AdminEmail>() {
            @Override
            public void onSuccess(AdminEmail result, int code) {
                adminEmail.mEmail = result.mEmail;
                prepareReport(adminEmail);
            }

            @Override
            public void onApiError(int code) {

            }

            @Override
            public void onException(Exception exception) {

            }

            @Override
            public void onAuthError(int code, String message) {
                response.mCode = code;
                response.message = message;
            }
        });

        response.mData = adminEmail;

        return response;
    }

    private void prepareReport(AdminEmail adminEmail) {
        final StringBuilder stringBuilder = new StringBuilder();
        int pageNumber = 0;
        final int LIMIT = 50;

        List<KmlFileResponseModel> kmlList;
        // Pages of LIMIT entries are fetched at offsets 0, 50, 100 and so on until an empty page
        // comes back; with 120 entries the calls are at 0, 50, 100 and 150, and the last one
        // returns nothing and ends the loop.
        do {
            kmlList = mRepository.getExistingKml(pageNumber * LIMIT, LIMIT);
            for (KmlFileResponseModel modelItem : kmlList) {
                stringBuilder
                        .append("name:")
                        .append(modelItem.mName)
                        .append(",  ")
                        .append("version:")
                        .append(modelItem.mVersion);

                // Each entry renders as "name:X,  version:Y", with ",  global" added for global
                // entries, followed by a dashed separator line.
                if (modelItem.mIsGlobal) {
                    stringBuilder.append(",  ")
                            .append("global");
                }

                stringBuilder.append("\n-------------------\n");

            }
            pageNumber++;
        } while (!kmlList.isEmpty());

        adminEmail.mReportText = stringBuilder.toString();
    }

    public static class AdminEmail {
        @Expose
        public String mReportText;

        @SerializedName("email")
        public String mEmail;
    }
}

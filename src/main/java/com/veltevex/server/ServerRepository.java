package com.veltevex.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.veltevex.Config;
import com.veltevex.GeofenceApplication;
import com.veltevex.activity.loader.KmlReportLoader;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.db.GeofenceDb;
import com.veltevex.messaging.MessagingApp;
import com.veltevex.entity.Alert;
import com.veltevex.entity.MoveExclusionZoneEntity;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.kml.KmlArea;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.AbsKmlLayerPresenter;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.model.ProjectTrackIntervalModel;
import com.veltevex.model.UserActionRules;
import com.veltevex.model.entity.RawEntityDb;
import com.veltevex.repository.GeofencingRepository;
import com.veltevex.repository.OnResponseListener;
import com.veltevex.repository.model.AlertUserModel;
import com.veltevex.repository.model.CircleKMLModel;
import com.veltevex.repository.model.FirebaseTokenModel;
import com.veltevex.repository.model.KmlUpdateResponse;
import com.veltevex.repository.model.ProjectModel;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.repository.model.UnreadMessagesModel;
import com.veltevex.server.arguments.BaseNetworkModel;
import com.veltevex.server.arguments.KmlPageArg;
import com.veltevex.utils.MapUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The server half over HTTP (JSON, bearer token) and the local half over GeofenceDb. Every
 * listener is called before the method returns, on the calling thread.
 */
class ServerRepository implements GeofencingRepository {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient mClient = new OkHttpClient();
    private final Gson mGson = new Gson();

    private static Context context() {
        return GeofenceApplication.getContext();
    }

    private String attribute(String key) {
        try (Cursor c = GeofenceDb.getInstance().select("SELECT attrValue FROM GeneralAttribute WHERE attrKey=?", new String[]{key})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private void setAttribute(String key, String value) {
        GeofenceDb.getInstance().execSQL("REPLACE INTO GeneralAttribute(attrKey, attrValue) VALUES(?, ?)", key, value);
    }

    /**
     * Sends one request. On a 2xx answer the body is parsed as {@code type} (Void: nothing, String:
     * the text, byte[]: the bytes) and handed to onSuccess; other answers go through onError, and
     * I/O failures to onException. Returns the parsed body, or null.
     */
    @SuppressWarnings("unchecked")
    private <T> T call(String method, String path, Object body, Type type, OnResponseListener<T> listener) {
        HttpUrl url = HttpUrl.get(path.startsWith("http") ? path : ServerManager.serverUrl() + path);
        Request.Builder request = new Request.Builder().url(url)
                .method(method, body == null ? (method.equals("GET") ? null : RequestBody.create(new byte[0], null))
                        : RequestBody.create(mGson.toJson(body), JSON));
        String token = attribute("token");
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = mClient.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                if (listener != null) listener.onError(response);
                return null;
            }
            T result;
            if (type == Void.class) {
                result = null;
            } else if (type == byte[].class) {
                result = (T) response.body().bytes();
            } else if (type == String.class) {
                result = (T) response.body().string();
            } else {
                result = mGson.fromJson(response.body().charStream(), type);
            }
            if (listener != null) listener.onSuccess(result, response.code());
            return result;
        } catch (IOException | RuntimeException e) {
            if (listener != null) listener.onException(e);
            return null;
        }
    }

    private interface OnSuccess<S> {
        void accept(S result, int code);
    }

    /** A listener that hands a result to onSuccess and every error on to the given listener. */
    private static <S> OnResponseListener<S> forward(OnResponseListener<?> listener, OnSuccess<S> onSuccess) {
        return new OnResponseListener<S>() {
            @Override
            public void onSuccess(S result, int code) {
                onSuccess.accept(result, code);
            }

            @Override
            public void onApiError(int code) {
                listener.onApiError(code);
            }

            @Override
            public void onAuthError(int code, String message) {
                listener.onAuthError(code, message);
            }

            @Override
            public void onException(Exception exception) {
                listener.onException(exception);
            }
        };
    }

    /**
     * Like {@link #call} for a method whose listener takes no result; the body and code are returned.
     */
    private <T> BaseNetworkModel<T> fetch(String path, Type type, OnResponseListener<Void> listener) {
        final BaseNetworkModel<T> model = new BaseNetworkModel<>();
        model.mData = call("GET", path, null, type, new OnResponseListener<T>() {
            @Override
            public void onSuccess(T result, int code) {
                model.mCode = code;
                if (listener != null) listener.onSuccess(null, code);
            }

            @Override
            public void onApiError(int code) {
                model.mCode = code;
                if (listener != null) listener.onApiError(code);
            }

            @Override
            public void onAuthError(int code, String message) {
                model.mCode = code;
                if (listener != null) listener.onAuthError(code, message);
            }

            @Override
            public void onException(Exception exception) {
                model.mCode = -1;
                if (listener != null) listener.onException(exception);
            }
        });
        return model;
    }

    @Override
    public boolean hasAuth() {
        return attribute("token") != null;
    }

    @Override
    public boolean hasNewToken() {
        return attribute("firebase_token") != null;
    }

    @Override
    public void getUnreadMessagesCount(OnResponseListener<UnreadMessagesModel> listener) {
        call("GET", Config.URL_UNREAD_COUNT, null, UnreadMessagesModel.class, listener);
    }

    @Override
    public void getTermsAndConditionsText(String md5, OnResponseListener<String> listener) {
        call("GET", Config.URL_GET_CONDITIONS + "?md5=" + md5, null, String.class, listener);
    }

    @Override
    public List<KmlFileResponseModel> getExistingKml(int skip, int take) {
        List<KmlFileResponseModel> list = new ArrayList<>();
        try (Cursor c = GeofenceDb.getInstance().select("SELECT fileJson FROM KmlFile ORDER BY _id, isGlobal LIMIT ? OFFSET ?",
                new String[]{String.valueOf(take), String.valueOf(skip)})) {
            while (c.moveToNext()) {
                list.add(mGson.fromJson(c.getString(0), KmlFileResponseModel.class));
            }
        }
        return list;
    }

    @Override
    public DataServerResponse<RefreshKmlFilesTask.Data> getExistingKmlData() {
        List<KmlArea> areas = new ArrayList<>();
        List<AbsKmlLayerPresenter> layers = new ArrayList<>();
        List<KmlFileResponseModel> page;
        int skip = 0;
        do {
            page = getExistingKml(skip, 50);
            for (KmlFileResponseModel model : page) {
                AbsKmlLayerPresenter presenter;
                try {
                    presenter = model.isExclusionZone() ? MapUtils.createExclusionZonePresenter(model)
                            : MapUtils.getLayerPolygonsFromFile(context(), model.mId + "-" + (model.mIsGlobal ? "1" : "0"), null);
                } catch (Exception e) {
                    presenter = null;
                }
                if (presenter != null) {
                    areas.add(new KmlArea(model, presenter));
                    layers.add(presenter);
                }
            }
            skip += 50;
        } while (!page.isEmpty());
        DataServerResponse<RefreshKmlFilesTask.Data> response = new DataServerResponse<>();
        response.mData = new RefreshKmlFilesTask.Data(areas, layers);
        return response;
    }

    @Override
    public BaseNetworkModel<KmlUpdateResponse> checkoutKmlFiles(KmlPageArg page, OnResponseListener<Void> listener) {
        return fetch("KmlFiles?skip=" + page.mSkip + "&take=" + page.mTake, KmlUpdateResponse.class, listener);
    }

    @Override
    public BaseNetworkModel<KmlFileResponseModel> checkoutKmlFile(int id, Boolean isGlobal, OnResponseListener<Void> listener) {
        return fetch("KmlFiles/" + id + "?isGlobal=" + Boolean.TRUE.equals(isGlobal), KmlFileResponseModel.class, listener);
    }

    /**
     * Keeps the push token, to be sent to the server now or after the next login.
     */
    @Override
    public void saveToken(String token) {
        setAttribute("firebase_token", token);
    }

    /**
     * Keeps the bearer token where the app reads it: GeneralAttribute "token" and AuthPref "TOKEN".
     */
    private void saveAuthToken(String token) {
        setAttribute("token", token);
        context().getSharedPreferences("AuthPref", Context.MODE_PRIVATE).edit().putString("TOKEN", token).commit();
    }

    @Override
    public void pushExistingToken(OnResponseListener<Void> listener) {
        FirebaseTokenModel model = new FirebaseTokenModel();
        model.mToken = attribute("firebase_token");
        if (model.mToken != null) {
            pushFirebaseToken(model, listener);
        }
    }

    @Override
    public void pushFirebaseToken(FirebaseTokenModel fbToken, OnResponseListener<Void> listener) {
        if (hasAuth()) {
            call("POST", Config.URL_PUBLISH_TOKEN, fbToken, Void.class, listener);
        }
    }

    @Override
    public void onLogoutSuccess() {
        GeofenceDb.getInstance().execSQL("DELETE FROM GeneralAttribute WHERE attrKey='token'");
        context().getSharedPreferences("AuthPref", Context.MODE_PRIVATE).edit().remove("TOKEN")
                .remove(MessagingApp.SIGNAL_R_TOKEN).commit(); // the hub token is the session's too
    }

    @Override
    public boolean logout(OnResponseListener<Void> listener) {
        final boolean[] done = {false};
        call("POST", "Account/Logout", null, Void.class, forward(listener, (Void result, int code) -> {
            done[0] = true;
            onLogoutSuccess();
            listener.onSuccess(result, code);
        }));
        return done[0];
    }

    @Override
    public void saveTermsText(String text) {
        setAttribute("terms", text);
    }

    @Override
    public String getCurrentTermsText() {
        return attribute("terms");
    }

    @Override
    public void sendUserActionRule(int ruleId, OnResponseListener<Void> listener) {
        call("POST", Config.URL_SEND_USER_ACTION_RULES + "/" + ruleId, null, Void.class, listener);
    }

    @Override
    public void getUserActionRules(OnResponseListener<UserActionRules> listener) {
        call("GET", Config.URL_GET_USER_ACTION_RULES, null, UserActionRules.class, listener);
    }

    @Override
    public void forceNotification(AlertUserModel alert, OnResponseListener<Void> listener) {
        call("POST", Config.URL_FORCE_NOTIFICATION, alert, Void.class, listener);
    }

    @Override
    public void getReportingInterval(OnResponseListener<Long> listener) {
        call("GET", Config.URL_REPORTING_INTERVAL, null, ProjectTrackIntervalModel.class,
                forward(listener, (ProjectTrackIntervalModel result, int code) -> listener.onSuccess(result.time, code)));
    }

    @Override
    public void getAdminEmails(OnResponseListener<KmlReportLoader.AdminEmail> listener) {
        call("GET", Config.URL_GET_ADMIN_EMAILS, null, KmlReportLoader.AdminEmail.class, listener);
    }

    @Override
    public void insertEntering(int targetId, OnResponseListener<Void> listener) {
        call("POST", Config.URL_USER_INSIDE_KML + targetId, null, Void.class, listener);
    }

    @Override
    public void insertLeaving(int targetId, OnResponseListener<Void> listener) {
        call("POST", Config.URL_USER_LEAVE_KML + targetId, null, Void.class, listener);
    }

    @Override
    public KmlFileResponseModel getKml(int id, boolean isGlobal) {
        try (Cursor c = GeofenceDb.getInstance().select("SELECT fileJson FROM KmlFile WHERE _id=? AND isGlobal=?",
                new String[]{String.valueOf(id), isGlobal ? "1" : "0"})) {
            return c.moveToFirst() ? mGson.fromJson(c.getString(0), KmlFileResponseModel.class) : null;
        }
    }

    @Override
    public BaseNetworkModel<Void> downloadFile(KmlFileResponseModel file, OnResponseListener<byte[]> listener) {
        BaseNetworkModel<Void> model = new BaseNetworkModel<>();
        model.mCode = call("GET", file.mUrl, null, byte[].class, listener) == null ? -1 : 200;
        return model;
    }

    @Override
    public void deleteFailedKmlFiles() {
        GeofenceDb.getInstance().delete("FailedKmlFile", null);
    }

    @Override
    public List<KmlFileResponseModel> getFailedKmlFiles() {
        List<KmlFileResponseModel> list = new ArrayList<>();
        try (Cursor c = GeofenceDb.getInstance().select("SELECT fileJson FROM FailedKmlFile")) {
            while (c.moveToNext()) {
                list.add(mGson.fromJson(c.getString(0), KmlFileResponseModel.class));
            }
        }
        return list;
    }

    @Override
    public void addFailedKmlFile(KmlFileResponseModel failed) {
        ContentValues values = new ContentValues();
        values.put("_id", failed.mId);
        values.put("isGlobal", failed.mIsGlobal ? 1 : 0);
        values.put("fileJson", mGson.toJson(failed));
        GeofenceDb.getInstance().replace("FailedKmlFile", null, values);
    }

    @Override
    public void deleteFailedKmlFile(int entityId, boolean isGlobal) {
        GeofenceDb.getInstance().delete("FailedKmlFile", "_id=? AND isGlobal=?",
                new String[]{String.valueOf(entityId), isGlobal ? "1" : "0"});
    }

    @Override
    public void deleteFailedKmlFiles(List<KmlFileResponseModel> list) {
        for (KmlFileResponseModel model : list) {
            deleteFailedKmlFile(model.mId, model.mIsGlobal);
        }
    }

    @Override
    public void insertAlertSynchronous(Alert[] entity, OnResponseListener<Void> listener) {
        call("POST", Config.URL_INSERT_ALERT_LIST, entity, Void.class, listener);
    }

    @Override
    public void insertAlertSynchronous(Alert entity, OnResponseListener<Void> listener) {
        call("POST", Config.URL_INSERT_ALERT, entity, Void.class, listener);
    }

    @Override
    public void insertSyncPosition(PositionWithTimestamp position, OnResponseListener<Void> listener) {
        call("POST", Config.URL_INSERT_POSITION, position, Void.class, listener);
    }

    @Override
    public void insertSyncPosition(PositionWithTimestamp[] position, OnResponseListener<Void> listener) {
        call("POST", Config.URL_INSERT_POSITION_LIST, position, Void.class, listener);
    }

    @Override
    public void createCircle(CircleKMLModel circle, OnResponseListener<Void> listener) {
        call("POST", Config.URL_CREATE_KML, circle, Void.class, listener);
    }

    @Override
    public void updateExistingExclusionZone(MoveExclusionZoneEntity entity) {
        for (boolean isGlobal : new boolean[]{false, true}) {
            KmlFileResponseModel model = getKml(entity.getId(), isGlobal);
            if (model != null) {
                model.exclusionZoneLatitude = entity.getLat();
                model.exclusionZoneLongitude = entity.getLng();
                GeofenceDb.getInstance().execSQL("UPDATE KmlFile SET fileJson=? WHERE _id=? AND isGlobal=?",
                        mGson.toJson(model), String.valueOf(model.mId), isGlobal ? "1" : "0");
            }
        }
    }

    @Override
    public long deleteAllKmlFiles() {
        return GeofenceDb.getInstance().delete("KmlFile", null);
    }

    @Override
    public void preAuthenticateUser(AuthenticateModel auth, OnResponseListener<ProjectModel[]> listener) {
        call("POST", Config.URL_PREAUTHENTICATE, auth, ProjectModel[].class, listener);
    }

    @Override
    public ProjectModel[] getMyProjects(OnResponseListener<Void> listener) {
        return this.<ProjectModel[]>fetch(Config.URL_MY_PROJECTS, ProjectModel[].class, listener).mData;
    }

    @Override
    public void authenticateUser(AuthenticateModel auth, OnResponseListener<TokenModel> listener) {
        TokenModel token = call("POST", Config.URL_AUTHENTICATE, auth, TokenModel.class, listener);
        if (token != null && token.mToken != null) {
            saveAuthToken(token.mToken);
            pushExistingToken(null);
        }
    }

    @Override
    public TokenModel swapProject(int projectId, OnResponseListener<Void> listener) {
        return this.<TokenModel>fetch(Config.URL_SWAP_PROJECT + "?projectId=" + projectId, TokenModel.class, listener).mData;
    }

    @Override
    public List<RawEntityDb> getFailedRawEntity(int skip, int take) {
        List<RawEntityDb> list = new ArrayList<>();
        try (Cursor c = GeofenceDb.getInstance().select("SELECT uuid, entityType, actualEntityJson FROM FailedEntity ORDER BY rowid LIMIT ? OFFSET ?",
                new String[]{String.valueOf(take), String.valueOf(skip)})) {
            while (c.moveToNext()) {
                RawEntityDb entity = new RawEntityDb();
                entity.mUUID = c.getString(0);
                entity.mEntityType = c.getString(1);
                entity.mJson = c.getString(2);
                list.add(entity);
            }
        }
        return list;
    }

    @Override
    public boolean hasEntityInDb(String uuid) {
        try (Cursor c = GeofenceDb.getInstance().select("SELECT 1 FROM FailedEntity WHERE uuid=?", new String[]{uuid})) {
            return c.moveToFirst();
        }
    }

    @Override
    public void deleteAllFailedEntities() {
        GeofenceDb.getInstance().delete("FailedEntity", null);
    }

    @Override
    public boolean hasFailedEntities() {
        try (Cursor c = GeofenceDb.getInstance().select("SELECT 1 FROM FailedEntity LIMIT 1")) {
            return c.moveToFirst();
        }
    }

    @Override
    public boolean deleteFailedEntity(String uuid) {
        return GeofenceDb.getInstance().delete("FailedEntity", "uuid=?", new String[]{uuid}) > 0;
    }

    @Override
    public void insertAllKmlInside(Integer[] kmls, OnResponseListener<Void> listener) {
        call("POST", Config.URL_INSERT_KMLS, kmls, Void.class, listener);
    }
}

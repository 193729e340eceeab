/*
 * Declares the app's data contract: authentication and project switching, token storage and push,
 * KML listing, download and failure bookkeeping, alert, position and entering or leaving reports,
 * terms text, and a store of failed raw entities. Asynchronous results arrive through
 * OnResponseListener callbacks, while some methods also return a value directly, such as the
 * BaseNetworkModel of checkoutKmlFiles or the array of getMyProjects.
 */
package com.veltevex.repository;

import com.veltevex.activity.loader.KmlReportLoader;
import com.veltevex.activity.task.RefreshKmlFilesTask;
import com.veltevex.entity.Alert;
import com.veltevex.entity.MoveExclusionZoneEntity;
import com.veltevex.entity.PositionWithTimestamp;
import com.veltevex.loader.DataServerResponse;
import com.veltevex.model.AuthenticateModel;
import com.veltevex.model.KmlFileResponseModel;
import com.veltevex.model.UserActionRules;
import com.veltevex.model.entity.RawEntityDb;
import com.veltevex.repository.model.AlertUserModel;
import com.veltevex.repository.model.CircleKMLModel;
import com.veltevex.repository.model.FirebaseTokenModel;
import com.veltevex.repository.model.KmlUpdateResponse;
import com.veltevex.repository.model.ProjectModel;
import com.veltevex.repository.model.TokenModel;
import com.veltevex.repository.model.UnreadMessagesModel;
import com.veltevex.server.arguments.BaseNetworkModel;
import com.veltevex.server.arguments.KmlPageArg;

import java.util.List;

public interface GeofencingRepository {
    boolean hasAuth();
    boolean hasNewToken();
    void getUnreadMessagesCount(final OnResponseListener<UnreadMessagesModel> onResponseListener);
    void getTermsAndConditionsText(String md5, final OnResponseListener<String> onResponseListener);
    /**
     * Paged by skip and take, the same way as getFailedRawEntity.
     */
    List<KmlFileResponseModel> getExistingKml(int skip, int take);
    DataServerResponse<RefreshKmlFilesTask.Data> getExistingKmlData();
    /**
     * Yields a BaseNetworkModel directly, while the listener only signals completion with Void.
     */
    BaseNetworkModel<KmlUpdateResponse> checkoutKmlFiles(KmlPageArg page, final OnResponseListener<Void> onResponseListener);
    /**
     * isGlobal is a boxed Boolean here, unlike getKml, so it may be null.
     */
    BaseNetworkModel<KmlFileResponseModel> checkoutKmlFile(int id, Boolean isGlobal, OnResponseListener<Void> onResponseListener);
    void saveToken(String token);
    /**
     * Takes no token, unlike pushFirebaseToken, which is given a FirebaseTokenModel.
     */
    void pushExistingToken(OnResponseListener<Void> onResponseListener);
    void pushFirebaseToken(FirebaseTokenModel fbToken, OnResponseListener<Void> onResponseListener);
    void onLogoutSuccess();
    /**
     * Returns a boolean as well as reporting through the listener.
     */
    boolean logout(OnResponseListener<Void> listener);
    void saveTermsText(String text);
    void sendUserActionRule(int ruleId, OnResponseListener<Void> listener);
    void getUserActionRules(OnResponseListener<UserActionRules> listener);
    void forceNotification(AlertUserModel alert, OnResponseListener<Void> listener);
    void getReportingInterval(OnResponseListener<Long> listener);
    void getAdminEmails(OnResponseListener<KmlReportLoader.AdminEmail> listener);
    void insertEntering(int targetId, OnResponseListener<Void> listener);
    void insertLeaving(int targetId, OnResponseListener<Void> listener);
    /**
     * The stored KML file with this id, global or of the project, or null when there is none.
     */
    KmlFileResponseModel getKml(int id, boolean isGlobal);
    /**
     * The file's content reaches the listener as a byte array.
     */
    BaseNetworkModel<Void> downloadFile(KmlFileResponseModel file, OnResponseListener<byte[]> listener);
    void deleteFailedKmlFiles();
    List<KmlFileResponseModel> getFailedKmlFiles();
    /**
     * The overload below takes a single alert instead of an array.
     */
    void insertAlertSynchronous(Alert[] entity, final OnResponseListener<Void> onResponseListener);
    void insertAlertSynchronous(Alert entity, final OnResponseListener<Void> onResponseListener);
    /**
     * The overload below takes an array of positions.
     */
    void insertSyncPosition(PositionWithTimestamp position, OnResponseListener<Void> onResponseListener);
    void insertSyncPosition(PositionWithTimestamp[] position, OnResponseListener<Void> onResponseListener);
    void createCircle(CircleKMLModel circle, OnResponseListener<Void> onFinishListener);
    void updateExistingExclusionZone(MoveExclusionZoneEntity entity);
    long deleteAllKmlFiles();
    /**
     * Answers with the projects for the credentials, while authenticateUser answers with a
     * TokenModel.
     */
    void preAuthenticateUser(AuthenticateModel auth, OnResponseListener<ProjectModel[]> listener);
    ProjectModel[] getMyProjects(OnResponseListener<Void> onFinishListener);
    void authenticateUser(AuthenticateModel auth, OnResponseListener<TokenModel> onResponseListener);
    /**
     * Returns the TokenModel directly; the listener only signals completion.
     */
    TokenModel swapProject(int projectId, OnResponseListener<Void> listener);
    void addFailedKmlFile(KmlFileResponseModel failed);
    /**
     * isGlobal tells a global KML file from the project's one with the same id.
     */
    void deleteFailedKmlFile(int entityId, boolean isGlobal);
    /**
     * Deletes only the listed entries, while the overload above takes no arguments.
     */
    void deleteFailedKmlFiles(List<KmlFileResponseModel> list);
    /**
     * Failed raw entities are addressed by their UUID string in the methods below.
     */
    List<RawEntityDb> getFailedRawEntity(int skip, int take);
    boolean hasEntityInDb(String uuid);
    void deleteAllFailedEntities();
    boolean hasFailedEntities();
    boolean deleteFailedEntity(String uuid);
    String getCurrentTermsText();

    /**
     * Boxed Integer ids, so elements may be null.
     */
    void insertAllKmlInside(Integer[] kmls, OnResponseListener<Void> listener);
}

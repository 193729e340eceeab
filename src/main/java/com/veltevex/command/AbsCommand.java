package com.veltevex.command;

import android.content.ContentValues;

import com.veltevex.GeofenceApplication;
import com.veltevex.db.GeofenceDb;
import com.veltevex.server.ServerManager;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

/**
 * This is the base command. All your request should inherit from it
 *
 */
public abstract class AbsCommand {
    protected Gson mGson;
    /**
     * ContentValues
     * Used for save failed request into db
     */
    protected ContentValues mValues;

    /**
     * One ContentValues per command, reused by every saveFailedEntity call.
     */
    protected AbsCommand() {
        mGson = new Gson();
        mValues = new ContentValues();
    }

    abstract void onServerSuccess();

    abstract void onFailedServer(int code);

    abstract void onNetworkProblem();

    /**
     * This method execute your request {@link AbsCommand}
     */
    public abstract void execute();

    /**
     * Used for send Event
     *
     * @param event event to post
     */
    void sendMessage(Object event) {
        EventBus.getDefault().post(event);
    }

    boolean hasInDb(String uuid) {
        return ServerManager
                .getInstance(GeofenceApplication.getContext())
                .getRepository()
                .hasEntityInDb(uuid);
    }

    /**
     * Save failed request into db
     *
     * @param uuid            uniq uuid request
     * @param entityType      request type
     * @param actualEntityJson json
     */
    void saveFailedEntity(String uuid, String entityType, String actualEntityJson) {
        // Cleared so keys from an earlier save on this command do not carry over.
        mValues.clear();
        mValues.put("uuid", uuid);
        mValues.put("entityType", entityType);
        mValues.put("actualEntityJson", actualEntityJson);
        // Row in FailedEntity keyed by uuid; Restore commands later check and drop it with that
        // uuid.
        GeofenceDb.getInstance().insert("FailedEntity", null, mValues);
    }

    /**
     * Drop failed entity from db by uuid
     *
     * @param uuid uniq request
     */
    void dropFailedEntity(String uuid) {
        ServerManager.getInstance(GeofenceApplication.getContext())
                .getRepository()
                .deleteFailedEntity(uuid);
    }
}

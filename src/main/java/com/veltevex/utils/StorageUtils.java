/*
 * Resolves the app's internal files directory through the application context.
 */
package com.veltevex.utils;

import com.veltevex.GeofenceApplication;

import java.io.File;

public class StorageUtils {

    public static File getFileLocation(){
        return GeofenceApplication.getContext().getFilesDir();
    }
}

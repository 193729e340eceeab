/*
 * Plain holder of three public strings, the row type getFailedRawEntity lists.
 */
package com.veltevex.model.entity;

public class RawEntityDb {
    public String mUUID;
    public String mJson;
    public String mEntityType;
}

/*
 * Gson-mapped KML file record from a server response, with version and revision numbers,
 * visibility and deletion flags, optional exclusion-zone circle data, an active date range and the
 * area movements that apply to it. Helpers reduce a list of these to SimpleKmlModel entries,
 * convert the date strings through Utils and measure the time left until the end date. Equality
 * compares content, so two records parsed separately from the same data match.
 */
package com.veltevex.model;

import com.veltevex.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class KmlFileResponseModel {

    @SerializedName("Id")
    public int mId;
    @SerializedName("Version")
    public int mVersion;
    @SerializedName("Name")
    public String mName;
    @SerializedName("KMLText")
    public String mKMLText;
    @SerializedName("Url")
    public String mUrl;
    @SerializedName("IsDeleted")
    public boolean mIsDeleted;
    @SerializedName("IsGlobal")
    public boolean mIsGlobal;
    @SerializedName("AttachmentUrl")
    public String attachmentUrl;
    @SerializedName("IsVisibleForUser")
    public boolean isVisibleForUser;
    @SerializedName("Revision")
    public int revision;
    @SerializedName("IsExclusionZone")
    public boolean isExclusionZone;
    /**
     * Boxed so that a record without exclusion-zone data leaves these null rather than 0.
     */
    @SerializedName("CenterLatitude")
    public Double exclusionZoneLatitude;
    @SerializedName("CenterLongitude")
    public Double exclusionZoneLongitude;
    @SerializedName("ZoneRadius")
    public Double exclusionZoneRadius;
    @SerializedName("Color")
    public String exclusionZoneColor;
    @SerializedName("MD5Checksum")
    public String md5Checksum;
    @SerializedName("isMine")
    public boolean isMineExclusionZone;
    /**
     * Kept as raw strings; the date getters convert them again on every call.
     */
    @SerializedName("DateFrom")
    public String dateFrom;
    @SerializedName("DateTo")
    public String dateTo;

    @SerializedName("AreaMovements")
    public AreaMovement[] mAreaMovements;

    public boolean isExclusionZone() {
        return isExclusionZone;
    }

    /**
     * Keeps only the id and global flag, one entry per input in the same order; an empty list
     * gives an empty list and a null list throws NullPointerException.
     */
    public static List<SimpleKmlModel> mapToSimpleModels(List<KmlFileResponseModel> kmlFileModels) {
        List<SimpleKmlModel> models = new ArrayList<>();

        for (KmlFileResponseModel model : kmlFileModels) {
            models.add(new SimpleKmlModel(model.mId, model.mIsGlobal));
        }
        return models;
    }

    public Date getDateToAsDate(){
        return Utils.convertFullTimeToDate(dateTo);
    }

    public Date getDateFromAsDate(){
        return Utils.convertFullTimeToDate(dateFrom);
    }

    /**
     * Milliseconds from now until dateTo, negative once dateTo has passed, for example about
     * -60000 one minute after it; -1 when Utils returns null for dateTo.
     */
    public long timeToExpire(){
        if (getDateToAsDate() == null){
            return -1;
        }
        return getDateToAsDate().getTime() - new Date().getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        KmlFileResponseModel that = (KmlFileResponseModel) o;
        // dateFrom and dateTo take no part in equality or the hash, so records that differ only in
        // their date range are equal; area movements compare element by element through
        // AreaMovement.equals.
        return mId == that.mId &&
                mVersion == that.mVersion &&
                mIsDeleted == that.mIsDeleted &&
                mIsGlobal == that.mIsGlobal &&
                isVisibleForUser == that.isVisibleForUser &&
                revision == that.revision &&
                Objects.equals(mName, that.mName) &&
                Objects.equals(mKMLText, that.mKMLText) &&
                Objects.equals(mUrl, that.mUrl) &&
                Arrays.equals(mAreaMovements, that.mAreaMovements) &&
                Objects.equals(attachmentUrl, that.attachmentUrl) &&
                Objects.equals(isExclusionZone, that.isExclusionZone) &&
                Objects.equals(isMineExclusionZone, that.isMineExclusionZone) &&
                Objects.equals(exclusionZoneLatitude, that.exclusionZoneLatitude) &&
                Objects.equals(exclusionZoneLongitude, that.exclusionZoneLongitude) &&
                Objects.equals(exclusionZoneRadius, that.exclusionZoneRadius) &&
                Objects.equals(exclusionZoneColor, that.exclusionZoneColor) &&
                Objects.equals(md5Checksum, that.md5Checksum);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, with the movements array added by content, so
        // equal records hash alike.
        int result = Objects.hash(mId, mVersion, mName, mKMLText, mUrl, mIsDeleted, mIsGlobal, attachmentUrl, isVisibleForUser, revision, isExclusionZone, isMineExclusionZone, exclusionZoneLatitude, exclusionZoneLongitude, exclusionZoneRadius, exclusionZoneColor, md5Checksum);
        result = 31 * result + Arrays.hashCode(mAreaMovements);
        return result;
    }
}

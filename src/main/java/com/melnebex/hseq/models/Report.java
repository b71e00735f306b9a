/*
 * Keeps one quick report as a database row through ORMDroid. It holds the answers as JSON text, up
 * to three photo names, the receiver, the upload state and the date. Every field is public and has
 * a setter that only assigns, so no value is checked or converted here. indexOfReport is 1-based
 * and points into the cached "HSEQEditor" types. A value of 0 therefore matches no type, and
 * HSEQEditorUtils.getReportType returns null for it.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

/**
 * ORMDroid entity for one stored quick report. json holds the report's ReportItem list as Gson
 * JSON; imagePath1 to imagePath3 are photo file names without ".jpg" under the app files path.
 */
public class Report extends Entity {

    @Column(primaryKey = true)
    public int id;

    /**
     * type_id and indexOfReport are set separately, and nothing here checks that they name the
     * same type.
     */
    public String type_id;
    public String json;
    /** The report type's 1-based position in the cached "HSEQEditor" types. */
    public int indexOfReport;
    public String imagePath1;
    public String imagePath2;
    public String imagePath3;
    /**
     * The receiver is kept as a pair, an address and its setting id, each set on its own.
     */
    public String receiverMailAddress;
    public String receiverMailSettingId;
    /** 1 once sent, 2 while kept offline for a later upload, 0 otherwise. */
    public int upload;
    /** The report date in the app's format. */
    public String date;

    /**
     * These backend values are kept as text, so a numeric overall_score must be parsed before any
     * arithmetic.
     */
    public String overall_score;
    public String dbid;
    public String department;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType_id() {
        return type_id;
    }

    public void setType_id(String type_id) {
        this.type_id = type_id;
    }

    public String getJson() {
        return json;
    }

    /**
     * The text is stored as given; it is parsed into ReportItem objects only by whoever reads it
     * back.
     */
    public void setJson(String json) {
        this.json = json;
    }

    public int getIndexOfReport() {
        return indexOfReport;
    }

    /**
     * getHSEQFieldMap gives an empty map for a value below 1 or above the number of cached types.
     * For example, 0 with three types matches nothing, while 3 picks the last type.
     */
    public void setIndexOfReport(int indexOfReport) {
        this.indexOfReport = indexOfReport;
    }

    public String getImagePath1() {
        return imagePath1;
    }

    public void setImagePath1(String imagePath1) {
        this.imagePath1 = imagePath1;
    }

    public String getImagePath2() {
        return imagePath2;
    }

    public void setImagePath2(String imagePath2) {
        this.imagePath2 = imagePath2;
    }

    public String getImagePath3() {
        return imagePath3;
    }

    public void setImagePath3(String imagePath3) {
        this.imagePath3 = imagePath3;
    }

    public String getReceiverMailAddress() {
        return receiverMailAddress;
    }

    public void setReceiverMailAddress(String receiverMailAddress) {
        this.receiverMailAddress = receiverMailAddress;
    }

    public String getReceiverMailSettingId() {
        return receiverMailSettingId;
    }

    public void setReceiverMailSettingId(String receiverMailSettingId) {
        this.receiverMailSettingId = receiverMailSettingId;
    }

    public int getUpload() {
        return upload;
    }

    /**
     * Only 0, 1 and 2 carry meaning, yet any int is accepted and stored.
     */
    public void setUpload(int upload) {
        this.upload = upload;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getOverall_score() {
        return overall_score;
    }

    public void setOverall_score(String overall_score) {
        this.overall_score = overall_score;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }
}

/*
 * Holds one answered form field as it is serialized into a report's JSON: the field's database
 * column, its kind and either a text value or option indexes.
 */
package com.melnebex.hseq.reports.models;

/**
 * One filled-in field of a report, stored in Report.json. index, index_second and index_third
 * are 1-based option positions (0 = nothing chosen) for spinners and connected spinners.
 */
public class ReportItem {

    /**
     * QuickReportActivity uses textfield, largetext and spinner; a spinner item there carries only
     * index, with value left null.
     */
    public enum FieldTypeEnum {
        textfield, largetext, gps, checkbox, sign, radiobutton, spinner, connected_spinner
    }

    /**
     * QuickReportActivity sets this only on textfield items, telling plain text from date and
     * datetime input.
     */
    public enum TextFieldTypeEnum {
        text, date, datetime
    }

    /**
     * The field's database column, from HSEQField.getColumn in QuickReportActivity.
     */
    private String dbId;
    private String value;
    private FieldTypeEnum fieldType;
    private TextFieldTypeEnum textfieldType;
    /**
     * With the blank first spinner row, selecting the first option stores index 1.
     */
    private int index;
    private int index_second;
    private int index_third;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FieldTypeEnum getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldTypeEnum fieldType) {
        this.fieldType = fieldType;
    }

    public TextFieldTypeEnum getTextfieldType() {
        return textfieldType;
    }

    public void setTextfieldType(TextFieldTypeEnum textfieldType) {
        this.textfieldType = textfieldType;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex_second() {
        return index_second;
    }

    public void setIndex_second(int index_second) {
        this.index_second = index_second;
    }

    public int getIndex_third() {
        return index_third;
    }

    public void setIndex_third(int index_third) {
        this.index_third = index_third;
    }
}

package com.melnebex.hseq.editor.model;

import java.util.ArrayList;

/**
 * One field of an editor definition, as fastjson reads it from the cached editor JSON. column2
 * and column3 are the further columns of a connected dropdown ({"column":"..."}).
 */
public class HSEQField {

    private String column;
    private HSEQField column2;
    private HSEQField column3;
    private String type;
    private String field_mark;
    private String required;
    private ArrayList<HSEQLabel> label;
    private ArrayList<HSEQOption> options;

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public HSEQField getColumn2() {
        return column2;
    }

    public void setColumn2(HSEQField column2) {
        this.column2 = column2;
    }

    public HSEQField getColumn3() {
        return column3;
    }

    public void setColumn3(HSEQField column3) {
        this.column3 = column3;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getField_mark() {
        return field_mark;
    }

    public void setField_mark(String field_mark) {
        this.field_mark = field_mark;
    }

    /** "1" when the field must be filled in. */
    public String getRequired() {
        return required;
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public ArrayList<HSEQLabel> getLabel() {
        return label;
    }

    public void setLabel(ArrayList<HSEQLabel> label) {
        this.label = label;
    }

    public ArrayList<HSEQOption> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<HSEQOption> options) {
        this.options = options;
    }
}

/*
 * Keeps one inspection or audit as a database row through ORMDroid. Values live in public fields
 * and are written to them directly, since the class has getters but no setters. The getters only
 * return the fields and convert nothing.
 */
package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

/**
 * ORMDroid entity for one inspection or audit (IA), keyed by id. dbId is the inspection type on
 * the backend.
 */
public class IA extends Entity {

    @Column(primaryKey = true)
    public int id;

    /**
     * Every value below is stored as text, including the date, and none is checked here.
     */
    public String dbId;
    public String date;
    public String company;
    public String site;
    public String building;
    public String location;
    public String name;
    public String parti;
    public String conclusion;
    /**
     * The receiver is kept as a pair, an address and a setting id, and nothing here keeps the two
     * in step.
     */
    public String emailAddressReceiver;
    public String settingIdReceiver;

    public String getDbId() {
        return dbId;
    }
    public String getDate() {
        return date;
    }
    public String getCompany() {
        return company;
    }
    public String getSite() {
        return site;
    }
    public String getBuilding() {
        return building;
    }
    public String getLocation() {
        return location;
    }
    public String getName() {
        return name;
    }
    public String getParti() {
        return parti;
    }
    public String getConclusion() {
        return conclusion;
    }
    public String getEmailAddressReceiver() {
        return emailAddressReceiver;
    }
    public String getSettingIdReceiver() {
        return settingIdReceiver;
    }
}

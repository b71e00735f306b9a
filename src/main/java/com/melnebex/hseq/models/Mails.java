/*
 * Holds one email receiver: address, setting id and full name, each with a plain getter and
 * setter. The snake_case field names are what a mapper that matches by field name looks for.
 */
package com.melnebex.hseq.models;

/**
 * One email receiver from get_emails.
 */
public class Mails {

    private String email;
    private String setting_id;
    private String full_name;

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getSetting_id() {
        return setting_id;
    }
    public void setSetting_id(String setting_id) {
        this.setting_id = setting_id;
    }
    public String getFull_name() {
        return full_name;
    }
    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }
}

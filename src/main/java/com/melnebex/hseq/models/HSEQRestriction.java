package com.melnebex.hseq.models;

/**
 * One device restriction from getDeviceRestrictions: the company names it applies to (separated
 * by ';'), the visible modules (",quick,sja,") and a warning shown to the user.
 */
public class HSEQRestriction {

    private String company_name;
    private String modules;
    private String warning_message;

    public String getCompany_name() {
        return company_name;
    }
    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }
    public String getModules() {
        return modules;
    }
    public void setModules(String modules) {
        this.modules = modules;
    }
    public String getWarning_message() {
        return warning_message;
    }
    public void setWarning_message(String warning_message) {
        this.warning_message = warning_message;
    }
}

package com.melnebex.hseq.models;

/**
 * The backend's reply to login and report/api/add: ret "ok" and code "0" on success.
 */
public class ReturnModel {

    private String ret;
    private String code;
    private String uid;
    private String subuid;
    /** The new report's id (report/api/add). */
    private String id;
    private Member member;

    public String getRet() {
        return ret;
    }

    public String getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getSubuid() {
        return subuid;
    }

    public String getId() {
        return id;
    }

    public Member getMember() {
        return member;
    }
}

package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.List;

/**
 * ORMDroid entity for one safe job analysis, keyed by id. Its subtasks are the Risk rows whose
 * pid is this id; the signatures are file names under CommonUtil.getFilesPath.
 */
public class SJA extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;

    public String date;
    public String name;
    public String parti;
    public String projectName;
    public String location;
    public String mainTask;
    public String conclusion;
    /** Is the total risk acceptable: 0 unanswered, 1 yes, 2 no. */
    public int isTotal;
    public String signature1;
    public String signature2;
    /** 1 once sent to the server. */
    public int upload;
    /** 1 when isCompleted() held at the last save. */
    public int complete;
    public String site;
    public String building;
    /** True for the QRA variant of the form. */
    public boolean qra;

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParti() {
        return parti;
    }

    public void setParti(String parti) {
        this.parti = parti;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMainTask() {
        return mainTask;
    }

    public void setMainTask(String mainTask) {
        this.mainTask = mainTask;
    }

    public String getConclusion() {
        return conclusion;
    }

    public void setConclusion(String conclusion) {
        this.conclusion = conclusion;
    }

    public int getIsTotal() {
        return isTotal;
    }

    public void setIsTotal(int isTotal) {
        this.isTotal = isTotal;
    }

    public String getSignature1() {
        return signature1;
    }

    public void setSignature1(String signature1) {
        this.signature1 = signature1;
    }

    public String getSignature2() {
        return signature2;
    }

    public void setSignature2(String signature2) {
        this.signature2 = signature2;
    }

    public int getUpload() {
        return upload;
    }

    public void setUpload(int upload) {
        this.upload = upload;
    }

    public int getComplete() {
        return complete;
    }

    public void setComplete(int complete) {
        this.complete = complete;
    }

    public String getSite() {
        return site;
    }

    public String getBuilding() {
        return building;
    }

    public boolean isQRA() {
        return qra;
    }

    /**
     * The rules SJAActivity checks before sending: date, name, main task, conclusion, project
     * name and location filled, isTotal answered, signature1 set and every risk finished.
     */
    public boolean isCompleted() {
        if (!filled(date) || !filled(name) || !filled(mainTask) || !filled(conclusion)
                || !filled(projectName) || !filled(location) || isTotal <= 0 || !filled(signature1))
            return false;
        List<Risk> risks = Entity.query(Risk.class).executeOrderBySort(id);
        for (Risk risk : risks) {
            if (!risk.isFinished())
                return false;
        }
        return true;
    }

    /** Set and not blank. */
    private static boolean filled(String text) {
        return text != null && text.trim().length() > 0;
    }
}

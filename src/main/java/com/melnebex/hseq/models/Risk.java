package com.melnebex.hseq.models;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

/**
 * ORMDroid entity for one subtask of an SJA and its risk, keyed by id. pid is the SJA's id and
 * sort the 1-based position in the SJA's list.
 */
public class Risk extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;

    public int pid;
    public int sort;
    public String subtask;
    public String desc;
    public String whichActions;
    /** 0 none, 1 green, 2 yellow, 3 red. */
    public int riskValue;
    /** Same codes as riskValue. */
    public int newRiskValue;
    /** 0 none, 1 yes, 2 no. */
    public int actionPerformed;
    /** The person responsible for the actions. */
    public String attr1;

    public int getId() {
        return id;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSubtask() {
        return subtask;
    }

    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getWhichActions() {
        return whichActions;
    }

    public void setWhichActions(String whichActions) {
        this.whichActions = whichActions;
    }

    public int getRiskValue() {
        return riskValue;
    }

    public void setRiskValue(int riskValue) {
        this.riskValue = riskValue;
    }

    public int getNewRiskValue() {
        return newRiskValue;
    }

    public void setNewRiskValue(int newRiskValue) {
        this.newRiskValue = newRiskValue;
    }

    public int getActionPerformed() {
        return actionPerformed;
    }

    public void setActionPerformed(int actionPerformed) {
        this.actionPerformed = actionPerformed;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    /**
     * Finished when the subtask, its description and a risk value are set. A yellow or red risk
     * also needs the actions, the responsible, an action performed answer and a new risk value.
     */
    public boolean isFinished() {
        if (!filled(subtask) || !filled(desc) || riskValue == 0)
            return false;
        if (riskValue == 2 || riskValue == 3)
            return filled(whichActions) && filled(attr1) && actionPerformed > 0 && newRiskValue > 0;
        return true;
    }

    /** Set and not blank. */
    private static boolean filled(String text) {
        return text != null && text.trim().length() > 0;
    }
}

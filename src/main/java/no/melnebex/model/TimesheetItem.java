package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

/**
 * ORMDroid entity for one row of a Timesheet, keyed by id; pid is the id of its timesheet.
 */
public class TimesheetItem extends Entity {

    @Column(primaryKey = true)
    public int id;

    public int pid;
}

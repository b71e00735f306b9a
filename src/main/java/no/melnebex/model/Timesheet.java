package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

/**
 * ORMDroid entity for one day's timesheet, keyed by id. Its rows are TimesheetItems whose pid is
 * this id.
 */
public class Timesheet extends Entity {

    @Column(primaryKey = true)
    public int id;

    public String date;
}

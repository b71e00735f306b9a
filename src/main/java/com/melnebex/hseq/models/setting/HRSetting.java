/*
 * Holds one user's settings as a serializable bean: names, contact and company details, a set of
 * boolean tab flags, and integer values grouped as begin and end hours plus regular, overtime and
 * unpaid counts, each split into workday, Saturday and Sunday. Every getter and setter stores or
 * returns its field unchanged. A new instance therefore starts with null strings, false flags and
 * zero ints until each value is set.
 */
package com.melnebex.hseq.models.setting;

import java.io.Serializable;

public class HRSetting implements Serializable {

	/**
	 * Fixed at 1, so instances serialized before a field was added still read back, with the new
	 * field at its default; removing a field or changing its type changes what can be read.
	 */
	private static final long serialVersionUID = 1L;


	private String language;
	/**
	 * email, yourEmail and ePost are three separate fields; setting one does not fill the others.
	 */
	private String email;

	/**
	 * beginHour and endHour accept any int. Nothing here checks a range or that begin comes before
	 * end, so any such rule is left to the code that sets them.
	 */
	private int beginHour;
	private String firstName;
	private String lastName;
	private String company;
	private String birthDate;
	private String hmsNumber;
	private String orgNumber;
	private String employee;
	private String department;
	/**
	 * Each tab flag defaults to false, so it reads false until its setter is called with true.
	 */
	private boolean tab_qr;
	private boolean tab_project;
	private boolean tab_ia;
	private boolean tab_sja;
	private boolean tab_check;
	private boolean tab_timesheet;
	/**
	 * receiverId is kept as a string, so an id with leading zeros or non-digit characters is
	 * stored exactly as given.
	 */
	private String  receiverId;


	private String yourEmail;
	private String ePost;

	/**
	 * The nine counters below follow one pattern, a category by day type (workday, Saturday,
	 * Sunday), and each getter and setter pair touches only its own field.
	 */
	private int endHour;
	private int regularWorkday;
	private int regularSat;
	private int regularSun;
	private int overtimeWorkday;
	private int overtimeSat;
	private int overtimeSun;

	private int unpaidWorkday;
	private int unpaidSat;
	private int unpaidSun;

	/**
	 * This flag sits apart from the other tab flags but behaves the same way, defaulting to false.
	 */
	private boolean tab_Endringsoversikt;

	public int getBeginHour() {
		return beginHour;
	}
	public void setBeginHour(int beginHour) {
		this.beginHour = beginHour;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}
	public String getHmsNumber() {
		return hmsNumber;
	}
	public void setHmsNumber(String hmsNumber) {
		this.hmsNumber = hmsNumber;
	}
	public String getOrgNumber() {
		return orgNumber;
	}
	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}
	public String getEmployee() {
		return employee;
	}
	public void setEmployee(String employee) {
		this.employee = employee;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public boolean isTab_qr() {
		return tab_qr;
	}
	public void setTab_qr(boolean tab_qr) {
		this.tab_qr = tab_qr;
	}
	public boolean isTab_project() {
		return tab_project;
	}
	public void setTab_project(boolean tab_project) {
		this.tab_project = tab_project;
	}
	public boolean isTab_ia() {
		return tab_ia;
	}
	public void setTab_ia(boolean tab_ia) {
		this.tab_ia = tab_ia;
	}
	public boolean isTab_sja() {
		return tab_sja;
	}
	public void setTab_sja(boolean tab_sja) {
		this.tab_sja = tab_sja;
	}
	public boolean isTab_check() {
		return tab_check;
	}
	public void setTab_check(boolean tab_check) {
		this.tab_check = tab_check;
	}
	public boolean isTab_timesheet() {
		return tab_timesheet;
	}
	public void setTab_timesheet(boolean tab_timesheet) {
		this.tab_timesheet = tab_timesheet;
	}
	public String getReceiverId() {
		return receiverId;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
	public String getYourEmail() {
		return yourEmail;
	}
	public void setYourEmail(String yourEmail) {
		this.yourEmail = yourEmail;
	}
	/**
	 * The getter is named getePost after the field ePost; renaming it changes the bean property
	 * that reflection-based tools see.
	 */
	public String getePost() {
		return ePost;
	}
	public void setePost(String ePost) {
		this.ePost = ePost;
	}
	public int getEndHour() {
		return endHour;
	}
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}
	public int getRegularWorkday() {
		return regularWorkday;
	}
	public void setRegularWorkday(int regularWorkday) {
		this.regularWorkday = regularWorkday;
	}
	public int getRegularSat() {
		return regularSat;
	}
	public void setRegularSat(int regularSat) {
		this.regularSat = regularSat;
	}
	public int getRegularSun() {
		return regularSun;
	}
	public void setRegularSun(int regularSun) {
		this.regularSun = regularSun;
	}
	public int getOvertimeWorkday() {
		return overtimeWorkday;
	}
	public void setOvertimeWorkday(int overtimeWorkday) {
		this.overtimeWorkday = overtimeWorkday;
	}
	public int getOvertimeSat() {
		return overtimeSat;
	}
	public void setOvertimeSat(int overtimeSat) {
		this.overtimeSat = overtimeSat;
	}
	public int getOvertimeSun() {
		return overtimeSun;
	}
	public void setOvertimeSun(int overtimeSun) {
		this.overtimeSun = overtimeSun;
	}
	public int getUnpaidWorkday() {
		return unpaidWorkday;
	}
	public void setUnpaidWorkday(int unpaidWorkday) {
		this.unpaidWorkday = unpaidWorkday;
	}
	public int getUnpaidSat() {
		return unpaidSat;
	}
	public void setUnpaidSat(int unpaidSat) {
		this.unpaidSat = unpaidSat;
	}
	public int getUnpaidSun() {
		return unpaidSun;
	}
	public void setUnpaidSun(int unpaidSun) {
		this.unpaidSun = unpaidSun;
	}
	public boolean isTab_Endringsoversikt() {
		return tab_Endringsoversikt;
	}
	public void setTab_Endringsoversikt(boolean tab_Endringsoversikt) {
		this.tab_Endringsoversikt = tab_Endringsoversikt;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

}

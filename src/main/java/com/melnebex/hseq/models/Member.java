/*
 * Holds nine string values for one member as a plain serializable bean. Each getter and setter
 * stores or returns its field unchanged, with no parsing or validation, and every field is null
 * until it is set.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

public class Member implements Serializable {

	/**
	 * Fixed at 1, so Java serialization still reads older streams after fields are added; a field
	 * missing from the stream is left null, while a renamed field loses its old value on read.
	 */
	private static final long serialVersionUID = 1L;
	
	private String app_send_type;
	private String splash;
	private String host_info;
	private String check_construction_site;
	private String full_name;
	/**
	 * controlled_documents and controlled_documents2 are independent values; setting one never
	 * changes the other.
	 */
	private String controlled_documents;
	private String controlled_documents2;
	private String ia_category;
	private String ui_logo;
	
	public String getCheck_construction_site() {
		return check_construction_site;
	}
	public void setCheck_construction_site(String check_construction_site) {
		this.check_construction_site = check_construction_site;
	}
	public String getIa_category() {
		return ia_category;
	}
	public void setIa_category(String ia_category) {
		this.ia_category = ia_category;
	}
	public String getControlled_documents() {
		return controlled_documents;
	}
	public void setControlled_documents(String controlled_documents) {
		this.controlled_documents = controlled_documents;
	}
	public String getControlled_documents2() {
		return controlled_documents2;
	}
	public void setControlled_documents2(String controlled_documents2) {
		this.controlled_documents2 = controlled_documents2;
	}
	public String getUi_logo() {
		return ui_logo;
	}
	public void setUi_logo(String ui_logo) {
		this.ui_logo = ui_logo;
	}
	public String getFull_name() {
		return full_name;
	}
	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}
	public String getHost_info() {
		return host_info;
	}
	public void setHost_info(String host_info) {
		this.host_info = host_info;
	}
	public String getSplash() {
		return splash;
	}
	public void setSplash(String splash) {
		this.splash = splash;
	}
	public String getApp_send_type() {
		return app_send_type;
	}
	public void setApp_send_type(String app_send_type) {
		this.app_send_type = app_send_type;
	}
}

package com.melnebex.hseq.models;

/**
 * Holds what the app keeps in memory while it runs: the sidebar parsed at start.
 */
public class DataManager {

	private static DataManager instance;

	private Sidebar sidebar;

	private DataManager() {
	}

	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	public Sidebar getSidebar() {
		return sidebar;
	}

	public void setSidebar(Sidebar sidebar) {
		this.sidebar = sidebar;
	}
}

package com.melnebex.hseq.models;

/**
 * One entry of the sidebar, as read from res/xml/sidebar.xml: its id, the title (a string
 * resource) and Iconify icon text it shows, the preference that can hide it, and the fragment or
 * activity it opens (exactly one of the two is set).
 */
public class SidebarModule {

	private String id;
	private int titleResId;
	private String icon;
	private String visiblePrefKey;
	private boolean visible;
	private String fragmentClass;
	private String activityClass;

	public SidebarModule(String id, int titleResId, String icon, String visiblePrefKey, boolean visible,
			String fragmentClass, String activityClass) {
		this.id = id;
		this.titleResId = titleResId;
		this.icon = icon;
		this.visiblePrefKey = visiblePrefKey;
		this.visible = visible;
		this.fragmentClass = fragmentClass;
		this.activityClass = activityClass;
	}

	public String getId() {
		return id;
	}

	public int getTitleResId() {
		return titleResId;
	}

	/**
	 * Iconify text such as "{fa-bullhorn}".
	 */
	public String getIcon() {
		return icon;
	}

	/**
	 * The SharedPreferencesHelper key that hides the module when false, or null when none.
	 */
	public String getVisiblePrefKey() {
		return visiblePrefKey;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * The name of the androidx Fragment class shown in the main container, or null for an
	 * activity module.
	 */
	public String getFragmentClass() {
		return fragmentClass;
	}

	/**
	 * The name of the activity class started by the module, or null for a fragment module.
	 */
	public String getActivityClass() {
		return activityClass;
	}
}

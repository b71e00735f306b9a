/*
 * Filters a module list down to the modules to show in the sidebar, returning a new list on each
 * call and an empty list when none was given.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

public class Sidebar {

	private List<SidebarModule> sidebarModules;
	private SharedPreferencesHelper sph;

	public Sidebar(Context context, List<SidebarModule> sidebarModules) {
		super();
		sph = new SharedPreferencesHelper(context);
		this.sidebarModules = sidebarModules;
	}

	public List<SidebarModule> getVisibleSidebarModules() {
		List<SidebarModule> modules = new ArrayList<SidebarModule>();
		
		if (sidebarModules != null) {
			for (SidebarModule module : sidebarModules) {
				boolean isVisible = true;
				String prefKey = module.getVisiblePrefKey();
				
				// Without a preference key, a module counts as visible; with one, the stored
				// boolean decides, and it defaults to true when unset.
				if (prefKey != null) {
					isVisible = sph.getBoolean(module.getVisiblePrefKey(), true);
				}
				
				if (module.isVisible() && isVisible) {
					if (module.getId().equals("TIMESHEETS")) {
						String culture = sph.getValue(SharedPreferencesHelper.LANGUAGE);
						
						// TIMESHEETS is shown only when the stored language is en or no; an unset
						// language hides it.
						if (culture != null && (culture.equals("en") || culture.equals("no"))) {
							modules.add(module);
						}
					} else {
						modules.add(module);
					}
				}
			}
		}

		return modules;
	}
}

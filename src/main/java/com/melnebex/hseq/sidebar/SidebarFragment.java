/*
 * Builds the menu list when the view is created and ties it to an adapter of SidebarModule rows
 * and to a receiver that refreshes it. Both exist only between onCreateView and onDestroyView.
 * refresh reads the modules from the shared DataManager sidebar, and when none is stored it first
 * parses them through SidebarParser. A tap goes through open, which either starts an activity by
 * class name or builds a fragment by reflection and hands it to MasterActivity.
 */
package com.melnebex.hseq.sidebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.free.R;

/**
 * The sliding menu of MasterActivity: lists the visible sidebar modules and opens the tapped one.
 * The list is rebuilt whenever the "VISIBLE_TABS" broadcast arrives.
 */
public class SidebarFragment extends BaseHSEQFragment {

	private ListView listView;
	private SidebarAdapter adapter;
	private VisibleTabsReceiver visibleTabsReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.sidebar_fragment, container, false);

		listView = view.findViewById(R.id.sidebar_list);
		adapter = new SidebarAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				open(adapter.getItem(position));
			}
		});

		// Registered here and unregistered in onDestroyView, so each created view pairs with one
		// registration. A broadcast that arrives while the view exists calls refresh.
		visibleTabsReceiver = new VisibleTabsReceiver();
		// From API 33 the receiver's export flag is passed; older platforms only have the
		// two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(visibleTabsReceiver, new IntentFilter("VISIBLE_TABS"), Context.RECEIVER_EXPORTED);
		} else {
			getActivity().registerReceiver(visibleTabsReceiver, new IntentFilter("VISIBLE_TABS"));
		}

		refresh();
		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(visibleTabsReceiver);
		super.onDestroyView();
	}

	/**
	 * Shows the modules the sidebar lets through now. When the app was restored straight into
	 * MasterActivity the splash has not parsed the modules, so they are parsed here first.
	 */
	private void refresh() {
		Sidebar sidebar = DataManager.getInstance().getSidebar();
		// With no stored sidebar this call only starts parsing and returns. On failure the
		// listener does nothing, so the list keeps whatever it showed.
		if (sidebar == null) {
			final Context context = getActivity().getApplicationContext();
			new SidebarParser(context, new SidebarParser.SidebarParserListener() {
				@Override
				public void parsingCompleted(List<SidebarModule> modules) {
					DataManager.getInstance().setSidebar(new Sidebar(context, modules));
					// The fragment's view may be gone by the time parsing finishes. The second
					// refresh finds the stored sidebar, so it fills the adapter instead of parsing
					// again.
					if (getView() != null) {
						refresh();
					}
				}

				@Override
				public void parsingFailed() {
				}
			}).execute();
			return;
		}
		adapter.clear();
		adapter.addAll(sidebar.getVisibleSidebarModules());
	}

	/**
	 * A fragment module replaces the main fragment; an activity module is started and the menu
	 * closed.
	 */
	private void open(SidebarModule module) {
		MasterActivity activity = (MasterActivity) getActivity();
		// A module that names an activity class is started by name. Otherwise its fragment class
		// needs an accessible no-argument constructor. Any reflection or cast failure is only
		// printed, and the current screen stays.
		if (module.getActivityClass() != null) {
			startActivity(new Intent().setClassName(activity, module.getActivityClass()));
			if (activity.getSlidingMenu().isMenuShowing()) {
				activity.toggle();
			}
		} else {
			try {
				activity.switchToFragment((Fragment) Class.forName(module.getFragmentClass()).getDeclaredConstructor().newInstance(), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class VisibleTabsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	}

	static class SidebarAdapter extends ArrayAdapter<SidebarModule> {

		public SidebarAdapter(Context context) {
			super(context, R.layout.sidebar_row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a null convertView is inflated once, then every row gets its icon
			// text and title resource bound again.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.sidebar_row, parent, false);
			}
			SidebarModule module = getItem(position);
			((IconTextView) convertView.findViewById(R.id.sidebar_icon)).setText(module.getIcon());
			((TextView) convertView.findViewById(R.id.sidebar_title)).setText(module.getTitleResId());
			return convertView;
		}
	}
}

/*
 * Lists broadcasts in pages of 20 with pull-to-refresh and load-more, and opens a tapped one in
 * BroadcastingActivity. page and entityLists hold the paging state: refresh resets both, load-more
 * advances page, and getList fetches that page and appends it. onCreateView also registers the
 * OneSignal id with the server once per id and UID pair. Each time the fragment becomes visible,
 * onHiddenChanged reapplies the language and starts a refresh.
 */
package com.melnebex.hseq.broadcasting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.setting.HRSetting;
import com.onesignal.OneSignal;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.views.ASImageButton;

public class BroadcastingMainFragment extends BaseHSEQFragment {
	private ASImageButton buttonMenu;
	private SmartRefreshLayout srl_refresh;
	private ListView mListView;
	private BroadcastingAdapter broadcastingAdapter;
	private TextView tv_nodata;
	private Handler handler = new Handler();
	private List<Broadcasting> entityLists = new ArrayList<>();
	/**
	 * Zero-based page index, sent with a page size of 20.
	 */
	private int page = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.broadcasting_main_fragment, container, false);

		buttonMenu = v.findViewById(R.id.buttonMenu);
		srl_refresh = v.findViewById(R.id.srl_refresh);
		srl_refresh.setEnableRefresh(true);
		// Load-more starts disabled and is switched on by the first refresh.
		srl_refresh.setEnableLoadmore(false);
		srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));
		mListView = v.findViewById(R.id.lv_checks);
		tv_nodata = v.findViewById(R.id.tv_nodata);

		broadcastingAdapter = new BroadcastingAdapter(this);
		mListView.setAdapter(broadcastingAdapter);


		// The stored value is the OneSignal id joined to UID with "_", so a change in either one
		// triggers sendCustomerInfo. Only a successful send stores the new pair, so a failed send
		// is retried on the next view creation.
		String player_id = OneSignal.getUser().getOnesignalId();
		if (!StringUtils.isEmpty(player_id)) {
			final String player = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
			if (StringUtils.isEmpty(player) || !player.equals(player_id + "_" + AppConfiguration.UID)) {
				NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
					@Override
					public void onSuccess(HRSetting setting) {
						sph.putValue(SharedPreferencesHelper.PLAYER_ID, player_id + "_" + AppConfiguration.UID);
						sph.commit();
					}

					@Override
					public void onError(String error) {
						Log.d("", error);
					}
				}, getContext(), null, "Push", player_id);

			}
		}


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		srl_refresh.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout refreshlayout) {
				// A refresh goes back to page 0 and re-enables load-more, which a short earlier
				// page may have switched off.
				page = 0;
				srl_refresh.setEnableLoadmore(true);
				entityLists = new ArrayList<Broadcasting>();
				getList();
			}
		});

		srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
			@Override
			public void onLoadmore(RefreshLayout refreshlayout) {
				// The page number goes up here, and getList rolls it back if the request cannot be
				// made or fails.
				page++;
				getList();
			}
		});
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MasterActivity) getActivity()).toggle();
			}
		});
		// This call comes after the listeners are registered because autoRefresh fires the
		// onRefresh listener set above.
		onHiddenChanged(false);

	}

	private boolean checkNetwork() {
		// The request is blocked only when the device is offline and SEND_TO_DB is on. In that
		// case an alert is shown and false is returned.
		if (!CommonUtil.isConnecting(getActivity()) && AppConfiguration.SEND_TO_DB) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.failToDatabase)
					.setMessage(R.string.noInternet).setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			return false;
		}
		return true;
	}

	public void getList() {
		if (!checkNetwork()) {
			// Undoing the load-more increment means the next attempt asks for the same page. Both
			// finish calls stop whichever spinner is running.
			if (page > 0) page--;
			srl_refresh.finishRefresh(true);
			srl_refresh.finishLoadmore(true);
			return;
		}

		NetworkService.getInstance().getBroadcastingList(new NetworkService.OnBroadcastingListener() {
			@Override
			public void onSuccess(List<Broadcasting> broadcastingList) {
				srl_refresh.finishRefresh(true);
				srl_refresh.finishLoadmore(true);

				// Page 0 replaces the list, and later pages are added to the end.
				if (BroadcastingMainFragment.this.page == 0) {
					entityLists = new ArrayList<Broadcasting>();
				}
				entityLists.addAll(broadcastingList);
				broadcastingAdapter.setData(entityLists, true);
				// A total that is not a multiple of 20 means the last page was short, so load-more
				// is turned off. For example, 20 + 13 = 33 leaves 13 and turns it off, while 40
				// leaves it on.
				if (entityLists != null && entityLists.size() % 20 != 0) {
					srl_refresh.setEnableLoadmore(false);
				}

				if (entityLists.size() == 0) {
					tv_nodata.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					tv_nodata.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onError(String error) {
				// On error the page number is rolled back and the empty message is shown, hiding
				// the list even when earlier pages had loaded.
				if (page > 0) page--;
				srl_refresh.finishRefresh(true);
				srl_refresh.finishLoadmore(true);
				tv_nodata.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
		}, getActivity(), page, 20);
	}

	/**
	 * Refreshes the language and the list when the fragment becomes visible.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			super.setLanguage();
			srl_refresh.autoRefresh();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The object itself is passed, so BroadcastingActivity renders it without fetching it by id.
	 */
	public void open(Broadcasting broadcasting) {
		Intent intent = new Intent(getActivity(), BroadcastingActivity.class);
		intent.putExtra("broadcasting", broadcasting);
		getActivity().startActivity(intent);
	}
}

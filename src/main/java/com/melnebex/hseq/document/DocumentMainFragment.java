/*
 * Shows a paged list of documents fetched from NetworkService, which the user can narrow by title,
 * content, category and document type. onCreateView binds the views, builds the category and type
 * radio buttons in code and wires up the filter panel. onActivityCreated then registers the
 * refresh and load-more listeners and starts the first load through onHiddenChanged, so the
 * listeners exist before any refresh fires. Each filter change calls autoRefresh, whose listener
 * resets page to 0 and calls getList with the shared documentFilter. Load-more increments page and
 * appends to entityLists, and getList feeds the adapter and switches between the list and the
 * no-data text.
 */
package com.melnebex.hseq.document;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconButton;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Document;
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
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class DocumentMainFragment extends BaseHSEQFragment {

    private Handler handler = new Handler();
    private ASImageButton buttonMenu;
    private IconButton  ib_filter, ib_search, ib_clear;
    private EditText et_title, et_content;
    private Spinner sp_category, sp_type, sp_doctype;
    private RadioGroup rg_category, rg_type;
    private LinearLayout ll_filter;
    private SmartRefreshLayout srl_refresh;
    private ListView mListView;
    private DocumentAdapter documentAdapter;
    /**
     * Rows handed to the adapter: replaced when page 0 arrives and appended to for every later
     * page.
     */
    private List<Document> entityLists = new ArrayList<>();
    private TextView tv_nodata;
    /**
     * Zero-based page index sent with each request: reset to 0 on refresh, incremented on
     * load-more and taken back when that page fails to load.
     */
    private int page = 0;
    /**
     * Filter passed to every getList call; the radio group listeners write into it directly, and
     * setFilterIcon treats it as empty only when all four of its fields are empty.
     */
    private Document documentFilter = new Document();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.document_main_fragment, container, false);

        buttonMenu = view.findViewById(R.id.buttonMenu);

        ib_filter = view.findViewById(R.id.ib_filter);
        ll_filter = view.findViewById(R.id.ll_filter);
        ib_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the filter panel, so a second tap hides it again.
                ll_filter.setVisibility(ll_filter.getVisibility()== View.GONE?View.VISIBLE:View.GONE);

            }
        });

        ib_search = view.findViewById(R.id.ib_search);
        ib_search.setText(" {fa-search} " +getResources().getString(R.string.search));
        ib_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fresh filter from the panel inputs; the radio ids map to the category
                // and type strings because each button's id equals its index.
                entityLists = new ArrayList<>();
                documentFilter = new Document();
                documentFilter.setTitle(et_title.getText().toString());
                documentFilter.setContent(et_content.getText().toString());
                documentFilter.setCategory(getCategory(rg_category.getCheckedRadioButtonId()));
                documentFilter.setDocument_type(getDoctype(rg_type.getCheckedRadioButtonId()));
                ll_filter.setVisibility(View.GONE);
                // autoRefresh triggers the refresh listener registered in onActivityCreated, which
                // resets page and loads with the new documentFilter.
                srl_refresh.autoRefresh();
                setFilterIcon();
            }
        });

        ib_clear = view.findViewById(R.id.ib_clear);
        ib_clear.setText(" {fa-eraser} " +getResources().getString(R.string.clear));
        ib_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the filter and every input to its default, then reloads the unfiltered
                // list.
                entityLists = new ArrayList<>();
                documentFilter = new Document();
                et_content.setText("");
                et_title.setText("");
                // clearCheck reports id -1 and the next setChecked reports id 0; both reach the
                // group listener, which maps them to an empty category and calls autoRefresh.
                rg_category.clearCheck();
                ((RadioButton)rg_category.getChildAt(0)).setChecked(true);
                rg_type.clearCheck();
                ((RadioButton)rg_type.getChildAt(0)).setChecked(true);
                ll_filter.setVisibility(View.GONE);
                srl_refresh.autoRefresh();
                setFilterIcon();
            }
        });

        sp_category = view.findViewById(R.id.sp_category);
        // Index order here must match getCategory: 0 is All, 1 is Quality and 2 is HSE, since the
        // radio buttons below take both label and id from this index.
        String[] categoryItems = new String[]{getResources().getString(R.string.doc_All), getResources().getString(R.string.doc_Quality),getResources().getString(R.string.doc_HSE)};
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, categoryItems);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_category.setAdapter(categoryAdapter);

        sp_doctype = view.findViewById(R.id.sp_doctype);
        // Index order must match getDoctype, from 0 for All up to 6 for Other.
        String[] typeItems = new String[]{getResources().getString(R.string.doc_All), getResources().getString(R.string.doc_Procedure),getResources().getString(R.string.doc_Instruction),
                getResources().getString(R.string.doc_Manual),getResources().getString(R.string.doc_Template),getResources().getString(R.string.doc_Datasheet),getResources().getString(R.string.doc_Other)};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, typeItems);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_doctype.setAdapter(typeAdapter);

        rg_category = view.findViewById(R.id.rg_category);
        rg_type = view.findViewById(R.id.rg_type);

        // Clears any children already in the groups so that they hold only the buttons and
        // dividers built below.
        rg_category.removeAllViews();
        rg_type.removeAllViews();

        float mDensity = Utils.dpFromPx(getActivity(), 1.0f);
        for (int i = 0; i < 3; i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(rg_category.getContext()).inflate(R.layout.view_doc_type, rg_category, false);
            // Uses the loop index as the view id, so the checkedId seen by the listener can be
            // passed straight to getCategory.
            radioButton.setId(i);
            if (i == 0)radioButton.setChecked(true);
            radioButton.setText(categoryItems[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rg_category.addView(radioButton, params);
            // Adds a divider after every button except the last: 3 buttons give 5 children, 3
            // buttons and 2 dividers.
            if (i != 2) {
                View line = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_category, false);
                // Divider width and margins are 1 and 6 divided by the value from Utils.dpFromPx,
                // cast down to whole pixels.
                params = new LinearLayout.LayoutParams((int) ((1) / mDensity), ViewGroup.LayoutParams.MATCH_PARENT);
                params.topMargin = params.bottomMargin = (int) (6 / mDensity);
                rg_category.addView(line, params);
            }
        }

        for (int i = 0; i < 7; i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type, rg_type, false);
            radioButton.setId(i);
            if (i == 0)radioButton.setChecked(true);
            radioButton.setText(typeItems[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rg_type.addView(radioButton, params);

            // 7 type buttons with 6 dividers between them give 13 children.
            if (i != 6) {
                View line = LayoutInflater.from(rg_type.getContext()).inflate(R.layout.view_doc_type_line, rg_type, false);
                params = new LinearLayout.LayoutParams((int) ((1) / mDensity), ViewGroup.LayoutParams.MATCH_PARENT);
                params.topMargin = params.bottomMargin = (int) (6 / mDensity);
                rg_type.addView(line, params);
            }
        }

        rg_category.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Updates only the changed field and keeps the rest of the current filter, unlike
                // the search button, which rebuilds the whole filter.
                documentFilter.setCategory(getCategory(checkedId));
                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });

        rg_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                documentFilter.setDocument_type(getDoctype(checkedId));
                setFilterIcon();
                srl_refresh.autoRefresh();
            }
        });

        et_title = view.findViewById(R.id.et_title);
        et_content = view.findViewById(R.id.et_content);

        srl_refresh = view.findViewById(R.id.srl_refresh);
        srl_refresh.setEnableRefresh(true);
        // Load-more stays off until the first refresh turns it on.
        srl_refresh.setEnableLoadmore(false);
        srl_refresh.setRefreshFooter(new BallPulseFooter(getActivity()).setSpinnerStyle(SpinnerStyle.Scale));


        mListView = view.findViewById(R.id.lv_checks);
        tv_nodata = view.findViewById(R.id.tv_nodata);
        documentAdapter = new DocumentAdapter(this);
        mListView.setAdapter(documentAdapter);

        // Registers the push id with the server only when it is known and differs from the stored
        // value of id plus "_" plus AppConfiguration.UID. For example, id "abc" with UID "7" is
        // stored as "abc_7", so the same pair is not sent again.
        final String player_id = OneSignal.getUser().getOnesignalId();
        if (!StringUtils.isEmpty(player_id)) {
            final String oldPlayer = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
            if (StringUtils.isEmpty(oldPlayer) || !oldPlayer.equals(player_id + "_" + AppConfiguration.UID))
                NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
                    @Override
                    public void onSuccess(HRSetting setting) {
                        // The value is stored only after the server accepts it, so a failed send
                        // is retried on the next onCreateView.
                        sph.putValue(SharedPreferencesHelper.PLAYER_ID, player_id + "_" + AppConfiguration.UID);
                        sph.commit();
                    }

                    @Override
                    public void onError(String ErrorString) {
                        Log.d("", ErrorString);
                    }

                }, getContext(), null, "Push", player_id);

        }

        return view;
    }

    /**
     * Shows the plain search icon when no filter field is set, and the search-plus icon when any
     * of them is set.
     */
    private void setFilterIcon() {
        if(StringUtils.isEmpty(documentFilter.getTitle()) && StringUtils.isEmpty(documentFilter.getContent()) && StringUtils.isEmpty(documentFilter.getCategory()) && StringUtils.isEmpty(documentFilter.getDocument_type()))
            ib_filter.setText(" {fa-search} ");
        else
            ib_filter.setText(" {fa-search-plus} ");

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        srl_refresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // Page 0 tells getList to replace entityLists instead of appending to it.
                page = 0;
                // Turns load-more back on, since a short page disables it in getList.
                srl_refresh.setEnableLoadmore(true);
                entityLists = new ArrayList<>();
                getList(documentFilter);
            }
        });

        srl_refresh.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // getList takes this step back if the network check fails or the request errors.
                page++;
                getList(documentFilter);
            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MasterActivity) getActivity()).toggle();
            }
        });
        // Runs the same path as becoming visible: applies the language and starts the first
        // refresh through the listener registered above.
        onHiddenChanged(false);
    }

    /**
     * Maps a radio id to a category string: 1 gives Quality, 2 gives HSE, and any other id,
     * including 0 (All) and -1 (nothing checked), gives an empty string.
     */
    private String getCategory(int id) {
        String category = "";
        if (id == 1) category = "Quality";
        else if (id == 2)category = "HSE";
        return category;
    }

    /**
     * Maps a radio id to a document type string from 1 (Procedure) to 6 (Other); any other id
     * gives an empty string.
     */
    private String getDoctype(int id) {
        String doc_type = "";
        if (id == 1) doc_type = "Procedure";
        else if (id == 2)doc_type = "Instruction";
        else if (id == 3)doc_type = "Manual";
        else if (id == 4)doc_type = "Template";
        else if (id == 5)doc_type = "Datasheet";
        else if (id == 6)doc_type = "Other";
        return doc_type;
    }

    /**
     * Fails only when there is no connection and AppConfiguration.SEND_TO_DB is set; in that case
     * it shows a dialog and returns false.
     */
    private boolean checkNetwork(){
        if(!CommonUtil.isConnecting(getActivity()) && AppConfiguration.SEND_TO_DB){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.failToDatabase)
                    .setMessage(R.string.noInternet)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Loads the page held in the page field with the given filter. Both refresh animations are
     * ended on every exit path, so the refresh layout never stays spinning.
     */
    public void getList(Document documentFilter) {
        if(!checkNetwork()) {
            // Undoes the load-more increment, so the next attempt asks for the same page.
            if (page > 0) page--;
            srl_refresh.finishRefresh(true);
            srl_refresh.finishLoadmore(true);
            return;
        }
        // A null filter is sent as an empty Document.
        Document filter = documentFilter == null?new Document():documentFilter;
        NetworkService.getInstance().getDocumentList(new NetworkService.OnDocumentListListener() {
            @Override
            public void onSuccess(List<Document> objects) {
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                // A response for page 0 replaces the old rows, so a refresh never shows stale data
                // under the new results.
                if(page == 0){
                    entityLists = new ArrayList<>();
                }
                entityLists.addAll(objects);
                documentAdapter.setData(entityLists, true);
                // a partial page means there is nothing more to load
                if (entityLists != null && entityLists.size() % 20 != 0) {
                    srl_refresh.setEnableLoadmore(false);
                }

                if(entityLists.size() == 0){
                    tv_nodata.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }else{
                    tv_nodata.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String ErrorString) {
                // Any error hides the list and shows the no-data text, even if earlier pages had
                // loaded.
                if (page > 0) page--;
                srl_refresh.finishRefresh(true);
                srl_refresh.finishLoadmore(true);
                tv_nodata.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);

            }
        }, getActivity(), page, filter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment becomes visible it reapplies the language and reloads from page 0
        // with the current filter.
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
     * Starts DocumentActivity with both the whole document and its id as extras.
     */
    public void open(Document document) {
        Intent mIntent = new Intent(getActivity(), DocumentActivity.class);
        mIntent.putExtra("document", document);
        mIntent.putExtra("documentId",document.getId());
        getActivity().startActivity(mIntent);
    }
}

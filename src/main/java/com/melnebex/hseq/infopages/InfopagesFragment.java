/*
 * Shows the stored info pages in a swipeable pager with a dot indicator, or a placeholder message
 * when the local table is empty. On every resume the pager is rebuilt from the database. When no
 * target page id is set, a download also starts, and its success rebuilds the pager again. Each
 * page that becomes visible is marked read locally and, if the stored row is not yet reported,
 * reported to the server, with the sent flag set on success. setInfopageId lets a caller open a
 * specific page; the id is consumed once that page is found.
 */
package com.melnebex.hseq.infopages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Infopage;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

import no.melnebex.BaseHSEQFragment;
import no.melnebex.hseq.free.R;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;

public class InfopagesFragment extends BaseHSEQFragment {
    private View placeholder;
    private ASImageButton buttonMenu;
    private CirclePageIndicator pageIndicator;
    private ViewPager viewPager;

    private InfopagesAdapter adapter;
    /**
     * Page to jump to. While it is set, onResume skips the download; refreshViewpager clears it
     * after selecting that page.
     */
    private String infopageId;

    public void setInfopageId(String infopageId){
        this.infopageId = infopageId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.infopages_fragment, container, false);

        buttonMenu = view.findViewById(R.id.buttonMenu);
        pageIndicator = view.findViewById(R.id.pagerIndicator);
        viewPager = view.findViewById(R.id.pager);

        placeholder = view.findViewById(R.id.placeholder);
        TextView label = placeholder.findViewById(R.id.label1);
        label.setText(getString(R.string.infopages_unavailable));

        pageIndicator.setFillColor(getResources().getColor(R.color.bandColor));
        pageIndicator.setRadius(Utils.pxFromDp(getActivity(), 3f));

        // Registered on the indicator, which forwards the pager's page changes. Only selection is
        // used, to mark the newly shown page as read.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                trackRead(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assumes the host activity is a MasterActivity and calls its toggle.
        buttonMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MasterActivity)getActivity()).toggle();
            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending target id skips the download, so opening a specific page shows what is already
        // stored.
        if(infopageId==null)
            downloadInfopages();

        // Runs at once with stored data; the download callback refreshes again when new data
        // arrives.
        refreshViewpager();

    }

    private void downloadInfopages(){
        NetworkService.getInstance().downloadInfopages(null, Integer.MAX_VALUE, new NetworkService.OnInfopagesDownloadedListener() {
            @Override
            public void onSuccess(List<Infopage> infopages) {
                refreshViewpager();
            }

            @Override
            public void onError(String message) {

                // getString throws once the fragment is detached, which can happen before this
                // callback arrives; the error is then dropped without a toast.
                try {
                    Toast.makeText(getActivity(), getString(R.string.infopages_error), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }

            }
        }, getActivity());

    }

    private void refreshViewpager(){

        // Any exception, from the query or from views, is swallowed and leaves the screen as it
        // was.
        try {

            // Pager order follows the server-provided sort value, lowest first.
            List<Infopage> list = new Select().from(Infopage.class).orderBy("sort ASC").execute();

            if (list.size() > 0) {
                placeholder.setVisibility(View.GONE);

                // A new adapter is built on every refresh, which puts the pager back on page 0
                // unless a target id moves it.
                adapter = new InfopagesAdapter(getActivity(), list);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);

                // Setting the adapter does not fire onPageSelected for the first page, so that
                // page is marked read here.
                if(adapter.getCount()>0) {
                    trackRead(0);
                }

                // Example: pages sorted [a, b, c] with infopageId b scroll to index 1 and mark b
                // read. The id is then cleared, so later resumes download again and start at page
                // 0.
                if(infopageId!=null) {
                    int i = adapter.getItemPosition(infopageId);
                    if(i>=0){
                        viewPager.setCurrentItem(i, true);

                        Infopage infopage = adapter.getItem(i);
                        infopage.read=1;
                        infopage.save();

                        // Cleared only when found, so an unknown id stays set and keeps
                        // suppressing the download on later resumes.
                        infopageId = null;

                    }

                }

            } else {
                placeholder.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){

        }

    }

    /**
     * Marks the page at position read, then reports it if the stored row is not yet sent. The sent
     * flag is set only in the success callback, so a failed report is tried again the next time
     * the page is shown.
     */
    private void trackRead(int position){

        final Infopage infopage = adapter.getItem(position);

        if(infopage!=null){

            infopage.read=1;
            infopage.save();

            // Re-reads the row by id, so the sent check uses the database value rather than the
            // adapter's possibly older copy.
            Infopage stored = new Select().from(Infopage.class).where("infopageId = ?", infopage.infopageId).executeSingle();

            if(stored.sent==0){

                NetworkService.getInstance().trackInfopageRead(getActivity(), infopage.infopageId, new NetworkService.TrackReadListener() {
                    @Override
                    public void onSuccess() {
                        infopage.sent = 1;
                        infopage.save();

                    }
                });

            }

        }

    }

}

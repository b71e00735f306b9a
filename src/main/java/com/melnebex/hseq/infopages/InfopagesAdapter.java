/*
 * Supplies a ViewPager with one page per Infopage, each showing the title, a Picasso-loaded
 * thumbnail and HTML content in a WebView. Title and content are resolved in the language read
 * from shared preferences once, at construction. The adapter keeps the list it was given and can
 * grow it through updateEverything. The hosting screen uses getItem and getItemPosition to look
 * pages up by index or by id. Tapping a thumbnail opens a full-screen image activity when an
 * original photo URL exists.
 */
package com.melnebex.hseq.infopages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.FixedRatioImageView;

public class InfopagesAdapter extends PagerAdapter {

    /**
     * Held by reference, not copied, so updateEverything inserts into the caller's list as well.
     */
    private List<Infopage> infopages;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Read once in the constructor, so a later preference change only shows after a new adapter is
     * built.
     */
    private String language;

    public InfopagesAdapter(Context context, List<Infopage> infopages) {

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.infopages = infopages;

        SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);
        language = prefs.getValue(SharedPreferencesHelper.LANGUAGE);

    }

    /**
     * Inserts each entry of list that the current list does not already contain, at the index it
     * has in list, and returns true if anything was inserted. Containment uses Infopage.equals.
     * Example: current [A, C] and list [A, B, C] inserts B at index 1, giving [A, B, C]. No
     * notifyDataSetChanged is called here; a true result is the caller's cue for that.
     */
    public boolean updateEverything(List<Infopage> list){

        boolean update = false;
        Infopage infopage;

        for(int i=0; i<list.size(); i++){
            infopage = list.get(i);
            if(!this.infopages.contains(infopage)) {
                this.infopages.add(i, infopage);
                update = true;
            }
        }

        return update;

    }

    /**
     * Positions at or past the end give null instead of throwing, which the fragment's read
     * tracking checks for.
     */
    public Infopage getItem(int position){
        if(position<infopages.size())
            return infopages.get(position);
        else
            return null;
    }

    /**
     * Linear scan by infopageId; the first match wins and -1 means no page has that id.
     */
    public int getItemPosition(String infopageId){

        for(int i=0; i<infopages.size(); i++)
            if(infopages.get(i).infopageId.equals(infopageId))
                return i;

        return -1;

    }

    @Override
    public int getCount() {
        return infopages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key object returned by instantiateItem is the page's root view itself, so identity
        // is plain view equality.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View layout = inflater.inflate(R.layout.infopage_page, null);

        TextView tvTitle = layout.findViewById(R.id.tvTitle);
        FixedRatioImageView image = layout.findViewById(R.id.imageView);
        WebView webView = layout.findViewById(R.id.webView);

        final Infopage infopage = infopages.get(position);

        tvTitle.setText(infopage.getTitle(language));

        Picasso.with(context).load(infopage.photoThumb).placeholder(R.drawable.photo_placeholder).into(image);

        // Wraps the content in a full HTML document whose style forces tables to full width, so
        // wide tables stay inside the WebView.
        String htmlData ="<html><head><style type='text/css'>table{width: 100% !important;}</style></head><body>"+infopage.getContent(language)+"</body></html>";

        // Passes a null base URL, so relative links in the content have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A transparent background lets the page layout behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an original URL the tap does nothing.
                if(infopage.photoOriginal!=null) {
                    Intent i = new Intent(context, ImageFullScreenActivity.class);
                    i.putExtra("url", infopage.photoOriginal);
                    i.putExtra("title", infopage.getTitle(language));
                    context.startActivity(i);
                }
            }
        });

        // destroyItem later removes this same view, since it is also the returned key.
        container.addView(layout, 0);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}

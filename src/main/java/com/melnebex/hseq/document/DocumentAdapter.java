/*
 * Renders each Document as a list row with its title and localized category and type, its
 * formatted update time, a type icon and a highlight when it is unread. Tapping a row passes the
 * document to the owning fragment's open method. Labels and colors are resolved through the
 * fragment, so it must be attached while rows are built.
 */
package com.melnebex.hseq.document;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.melnebex.hseq.BaseAdapter;
import com.melnebex.hseq.models.Document;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.StringUtils;

public class DocumentAdapter extends BaseAdapter<Document> {
	
    private final DocumentMainFragment fragment;
    private static final String TAG = "DocumentAdapter";

    
	public DocumentAdapter(DocumentMainFragment fragment){
		super();
		this.fragment= fragment;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        Document document = getData(position);
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_broadcasting, parent,false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        StringBuffer sbTitle = new StringBuffer();
        sbTitle.append(document.getTitle() != null ? document.getTitle() : "");
        sbTitle.append("(");
        sbTitle.append(getCategory(document.getCategory()));
        sbTitle.append(" - ");
        sbTitle.append(getType(document.getDocument_type()));
        sbTitle.append(")");
        holder.tv_title.setText(sbTitle.toString());
        if (!StringUtils.isEmpty(document.getUpdate_date())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(((AppConfiguration.USA_DATEFORMAT) ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm"));
            try {
                // update_date is read as Unix seconds, so it is multiplied by 1000 to get
                // milliseconds; a non-numeric value leaves the subtitle blank.
                Date date = new Date(Long.parseLong(document.getUpdate_date())*1000);
                holder.tv_subtitle.setText(dateFormat.format(date));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String icon;
        if (document.getType().equals("Link")) {
            icon = "{fa-chain}";
        } else if (document.getType().equals("Upload")) {
            icon = "{fa-file-pdf-o}";
        } else {
            icon = "{fa-file-text-o}";
        }
        holder.iv_status.setText(icon);
        // A row is highlighted in light yellow only when has_read is set and is not "yes": "no" is
        // highlighted, while null or "yes" stays transparent.
        if ((document.getHas_read() == null) ||
                (document.getHas_read() != null && document.getHas_read().equals("yes"))) {
            holder.ll_root.setBackgroundColor(fragment.getResources().getColor(R.color.transparent));
        } else {
            holder.ll_root.setBackgroundColor(fragment.getResources().getColor(R.color.light_yellow));
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's document is captured, so a tap opens the item this row was built for.
                fragment.open(document);
            }
        });
        return view;
	}

    /**
     * Maps a category key to the fragment's localized label; an empty or unknown key gives an
     * empty string.
     */
    private String getCategory(String category) {
        if (StringUtils.isEmpty(category)) {
            return "";
        } else if (category.equals("Quality")) {
            return fragment.getString(R.string.doc_Quality);
        } else if (category.equals("HSE")) {
            return fragment.getString(R.string.doc_HSE);
        }
        return "";
    }

    /**
     * Maps a document-type key to the fragment's localized label; an empty or unknown key gives an
     * empty string.
     */
    private String getType(String type) {
        if (StringUtils.isEmpty(type)) {
            return "";
        } else if (type.equals("Procedure")) {
            return fragment.getString(R.string.doc_Procedure);
        } else if (type.equals("Instruction")) {
            return fragment.getString(R.string.doc_Instruction);
        } else if (type.equals("Manual")) {
            return fragment.getString(R.string.doc_Manual);
        } else if (type.equals("Template")) {
            return fragment.getString(R.string.doc_Template);
        } else if (type.equals("Datasheet")) {
            return fragment.getString(R.string.doc_Datasheet);
        } else if (type.equals("Other")) {
            return fragment.getString(R.string.doc_Other);
        }
        return "";
    }

    void log(String msg) {
        Log.d(TAG, ""+ msg);
    }

    /**
     * Looks up the row's child views once, right after the row is inflated.
     */
    class ViewHolder {

        View rootView;
        IconTextView iv_status;
        TextView tv_title, tv_subtitle;
        LinearLayout ll_root;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.iv_status = (IconTextView) findView(R.id.itv_status);
            this.tv_title = (TextView) findView(R.id.tv_title);
            this.tv_subtitle = (TextView) findView(R.id.tv_subtitle);
            this.ll_root = (LinearLayout) findView(R.id.ll_root);
        }

        public View findView(int id) {
            return rootView.findViewById(id);
        }
    }
}

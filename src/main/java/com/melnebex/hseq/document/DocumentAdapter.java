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
	
    private final DocumentMainFragment context;
    private static final String TAG = "DocumentAdapter";

    
	public DocumentAdapter(DocumentMainFragment context){
		super();
		this.context= context;
	}
	
	@Override
	public View getView(int position, View converView, ViewGroup parent) {
        Document observation = getData(position);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_click_broadcasting, parent,false);
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        StringBuffer sbTitle = new StringBuffer();
        sbTitle.append(observation.getTitle() != null ? observation.getTitle() : "");
        sbTitle.append("(");
        sbTitle.append(getCategory(observation.getCategory()));
        sbTitle.append(" - ");
        sbTitle.append(getType(observation.getDocument_type()));
        sbTitle.append(")");
        holder.tv_title.setText(sbTitle.toString());
        if (!StringUtils.isEmpty(observation.getUpdate_date())) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(((AppConfiguration.USA_DATEFORMAT) ? "MM/dd/yyyy HH:mm" : "dd.MM.yyyy HH:mm"));
            try {
                Date date = new Date(Long.parseLong(observation.getUpdate_date())*1000);
                holder.tv_subtitle.setText(dateFormat.format(date));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        String icon;
        if (observation.getType().equals("Link")) {
            icon = "{fa-chain}";
        } else if (observation.getType().equals("Upload")) {
            icon = "{fa-file-pdf-o}";
        } else {
            icon = "{fa-file-text-o}";
        }
        holder.iv_status.setText(icon);
        if ((observation.getHas_read() == null) ||
                (observation.getHas_read() != null && observation.getHas_read().equals("yes"))) {
            holder.ll_root.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        } else {
            holder.ll_root.setBackgroundColor(context.getResources().getColor(R.color.light_yellow));
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.open(observation);
            }
        });
        return view;
	}

    private String getCategory(String category) {
        if (StringUtils.isEmpty(category)) {
            return "";
        } else if (category.equals("Quality")) {
            return context.getString(R.string.doc_Quality);
        } else if (category.equals("HSE")) {
            return context.getString(R.string.doc_HSE);
        }
        return "";
    }

    private String getType(String type) {
        if (StringUtils.isEmpty(type)) {
            return "";
        } else if (type.equals("Procedure")) {
            return context.getString(R.string.doc_Procedure);
        } else if (type.equals("Instruction")) {
            return context.getString(R.string.doc_Instruction);
        } else if (type.equals("Manual")) {
            return context.getString(R.string.doc_Manual);
        } else if (type.equals("Template")) {
            return context.getString(R.string.doc_Template);
        } else if (type.equals("Datasheet")) {
            return context.getString(R.string.doc_Datasheet);
        } else if (type.equals("Other")) {
            return context.getString(R.string.doc_Other);
        }
        return "";
    }

    void log(String msg) {
        Log.d(TAG, ""+ msg);
    }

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

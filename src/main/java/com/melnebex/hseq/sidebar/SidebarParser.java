/*
 * execute starts a new thread on each call that runs parse, then posts the outcome to the main
 * looper, so the listener runs on the UI thread. parse walks the pull-parser events of the XML
 * resource and turns each start tag named module into a SidebarModule built from its attributes.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import com.melnebex.hseq.models.SidebarModule;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.free.R;

/**
 * Reads the sidebar's modules from res/xml/sidebar.xml on a background thread and answers on the
 * main thread: parsingCompleted with the modules in file order, or parsingFailed on any error.
 */
public class SidebarParser {

	public interface SidebarParserListener {
		void parsingCompleted(List<SidebarModule> modules);
		void parsingFailed();
	}

	private final Context context;
	private final SidebarParserListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SidebarParser(Context context, SidebarParserListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null only when parse throws. That is how the main-thread callback tells a
				// failure apart from a file with no modules, which gives parsingCompleted with an
				// empty list.
				List<SidebarModule> modules = null;
				try {
					modules = parse();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final List<SidebarModule> result = modules;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							listener.parsingCompleted(result);
						} else {
							listener.parsingFailed();
						}
					}
				});
			}
		}).start();
	}

	private List<SidebarModule> parse() throws Exception {
		List<SidebarModule> modules = new ArrayList<SidebarModule>();
		XmlResourceParser parser = context.getResources().getXml(R.xml.sidebar);
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				// Missing string attributes come back as null, a missing title as 0 and a missing
				// visible as true. Other tags and the nesting of tags are ignored.
				if (event == XmlPullParser.START_TAG && parser.getName().equals("module")) {
					modules.add(new SidebarModule(
							parser.getAttributeValue(null, "id"),
							parser.getAttributeResourceValue(null, "title", 0),
							parser.getAttributeValue(null, "icon"),
							parser.getAttributeValue(null, "prefKey"),
							parser.getAttributeBooleanValue(null, "visible", true),
							parser.getAttributeValue(null, "fragment"),
							parser.getAttributeValue(null, "activity")));
				}
				event = parser.next();
			}
		} finally {
			parser.close();
		}
		return modules;
	}
}

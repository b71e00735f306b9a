/*
 * Small stateless helpers the screens share: a blocking progress dialog, a network check, the
 * private files path, reading a whole stream and cleaning a file name.
 */
package no.melnebex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CommonUtil {

    /** A modal spinner with the given text; the caller shows and dismisses it. */
    public static AlertDialog loadProgressDialog(Context context, String text) {
        LinearLayout layout = new LinearLayout(context);
        // 16 dp turned into pixels for this screen's density, so 32 px at density 2.
        int padding = (int) Utils.pxFromDp(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        // Not cancelable, so back cannot close it; the caller must dismiss it when its work ends.
        return new AlertDialog.Builder(context).setView(layout).setCancelable(false).create();
    }

    public static boolean isConnecting(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, or a network not yet
        // connected.
        return info != null && info.isConnected();
    }

    /** The app's private files folder, ending in "/". */
    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] inputStream2Byte(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Writes only the n bytes the last read filled, since the final read may fill part
                // of the buffer.
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Drops the characters a file name may not hold. */
    public static String filenameFilter(String name) {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and bar, so a/b:c.pdf gives abc.pdf; the name must not be null.
        return name.replaceAll("[\\\\/:*?\"<>|]", "");
    }
}

package no.melnebex.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts to the HSEQ backend over http or https and answers the reply text. A reply outside
 * 200-299 throws.
 */
public class HttpsURLConnectionHelper {

    /**
     * Posts the body: JSON text (starting with "{" or "[") as application/json, anything else as
     * form text (a=b&c=d).
     */
    public String getPostData(String url, String body) throws Exception {
        String trimmed = body.trim();
        String contentType = trimmed.startsWith("{") || trimmed.startsWith("[")
                ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
        return post(url, body.getBytes(StandardCharsets.UTF_8), contentType);
    }

    protected String post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            return new String(CommonUtil.inputStream2Byte(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}

package com.melnebex.hseq.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import no.melnebex.utils.AppConfiguration;

/**
 * The backend helper of the report screens: form or JSON posts, multipart uploads to
 * report/api/upload, and the hr_hash form field.
 */
public class HttpsURLConnectionHelper extends no.melnebex.utils.HttpsURLConnectionHelper {

    /** Joined with the user id into hr_hash; the backend knows it too. */
    public static final String APP_KEY = "hseq-android";

    /**
     * Uploads data as multipart/form-data: each param {name, value} as a field, the file under
     * fieldName with fileName.
     */
    public String uploadFile(byte[] data, String fileName, List<String[]> params, String fieldName) throws Exception {
        String boundary = "----hseq" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] param : params) {
            write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n"
                    + param[1] + "\r\n");
        }
        write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        body.write(data);
        write(body, "\r\n--" + boundary + "--\r\n");
        return post(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/upload", body.toByteArray(),
                "multipart/form-data; boundary=" + boundary);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 hex of the user id and APP_KEY, e.g. md5("42hseq-android"). */
    public static String getKey(Context context) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((AppConfiguration.getUserId(context) + APP_KEY).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}

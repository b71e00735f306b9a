package no.melnebex.utils;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;

public class XMLUtils {

    /** The file's bytes as Base64 text on one line. */
    public static String getImageBase64Str(String path) throws IOException {
        return Base64.encodeToString(CommonUtil.inputStream2Byte(new FileInputStream(path)), Base64.NO_WRAP);
    }
}

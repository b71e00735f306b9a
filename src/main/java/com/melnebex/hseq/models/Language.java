/*
 * Carries one language record as a serializable bean and converts language keys for the app.
 * getAPPLanguageKeyByDBKey shortens the six locale codes it knows to two-letter keys.
 * getAPPLanguageNameByKey turns a two-letter key into a display name.
 */
package com.melnebex.hseq.models;

import java.io.Serializable;

import no.melnebex.utils.AppConfiguration;

public class Language  implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String language;
    private String is_default;
    private String sn;

    public Language() {
        super();
    }

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public String getIs_default() {
        return is_default;
    }
    public void setIs_default(String is_default) {
        this.is_default = is_default;
    }
    public String getSn() {
        return sn;
    }
    public void setSn(String sn) {
        this.sn = sn;
    }

    public static String getAPPLanguageKeyByDBKey(String dbKey) {
        // A null or empty key first takes the configured default, which is then shortened too if
        // it is one of the listed codes.
        if (dbKey == null || dbKey.length() == 0) {
            dbKey = AppConfiguration.DEFAULT_LANG;
        }
        // Unlisted codes pass through unchanged: de_DE stays de_DE, while nb_NO becomes no.
        String lang = dbKey;

        if (dbKey.equals("en_US")) lang = "en";
        else if (dbKey.equals("nb_NO")) lang = "no";
        else if (dbKey.equals("da_DK")) lang = "da";
        else if (dbKey.equals("pt_BR")) lang = "pt";
        else if (dbKey.equals("sv_SE")) lang = "sv";
        else if (dbKey.equals("pl_PL")) lang = "pl";

        return lang;
    }

    public static String getAPPLanguageNameByKey(String key) {
        // A null or empty key gives English. An unlisted key is returned as its own name, so "it"
        // stays "it".
        String name = "English";

        if (key == null || key.length() == 0) {
            return name;
        }

        if (key.equals("en")) name = "English";
        else if (key.equals("no")) name = "Norsk";
        else if (key.equals("da")) name = "Danish";
        else if (key.equals("pt")) name = "Português";
        else if (key.equals("sv")) name = "Svenska";
        else if (key.equals("pl")) name = "Polski";
        else if (key.equals("es")) name = "Español";
        else if (key.equals("ru")) name = "Россия";
        else if (key.equals("nl")) name = "Nederlands";
        else if (key.equals("fr")) name = "Français";
        else if (key.equals("fi")) name = "Suomalainen";
        else if (key.equals("de")) name = "Deutsch";
        else if (key.equals("th")) name = "ไทย";
        else name = key;

        return name;
    }

}

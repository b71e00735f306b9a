package com.melnebex.hseq.editor.model;

/**
 * A text in one language; language is a DB key such as "en_US" or "nb_NO".
 */
public class HSEQLabel {

    private String language;
    private String value;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

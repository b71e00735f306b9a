package com.melnebex.hseq.broadcasting;

import java.io.Serializable;

/**
 * A broadcast message from the backend, as the broadcasts list answers it.
 */
public class Broadcasting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /** Epoch seconds as text. */
    private String date;
    /** HTML text. */
    private String content;
    private boolean star;
    /** "yes" once read. */
    private String has_read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }

    public boolean isStar() {
        return star;
    }

    public String getHas_read() {
        return has_read;
    }
}

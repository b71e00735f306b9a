package com.melnebex.hseq.models;

import java.io.Serializable;

/**
 * A file attached to a document: its url and file name.
 */
public class Enclosure implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The file's url. */
    private String picpath;
    private String filename;

    public String getPicpath() {
        return picpath;
    }

    public String getFilename() {
        return filename;
    }
}

package com.melnebex.hseq.models;

import java.io.Serializable;
import java.util.List;

/**
 * A document from the backend; a new one with some fields set is the document list's filter.
 */
public class Document implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /** HTML text, shown for the "Content" type. */
    private String content;
    /** "Quality" or "HSE". */
    private String category;
    /** "Procedure", "Instruction", "Manual", "Template", "Datasheet" or "Other". */
    private String document_type;
    /** "Link", "Upload" or "Content". */
    private String type;
    /** Epoch seconds as text. */
    private String update_date;
    /** HTML change log. */
    private String last_changes;
    private String document_url;
    private List<Enclosure> enclosures;
    /** "yes" once read. */
    private String has_read;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDocument_type() {
        return document_type;
    }

    public void setDocument_type(String document_type) {
        this.document_type = document_type;
    }

    public String getType() {
        return type;
    }

    public String getUpdate_date() {
        return update_date;
    }

    public String getLast_changes() {
        return last_changes;
    }

    public String getDocument_url() {
        return document_url;
    }

    public List<Enclosure> getEnclosures() {
        return enclosures;
    }

    public String getHas_read() {
        return has_read;
    }
}

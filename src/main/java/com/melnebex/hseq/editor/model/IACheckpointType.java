package com.melnebex.hseq.editor.model;

/**
 * The answer type of an inspection checkpoint, for example "yesno" or "number".
 */
public class IACheckpointType {

    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

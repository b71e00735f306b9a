/*
 * Holds one checklist item, persisted through ORMDroid and serializable. checkpoint holds the
 * answer code, and kind tells a headline, a comments-only item and a plain checkpoint apart.
 * Besides its accessors, it turns the answer code into storage strings (yes, no, na, yesno or the
 * raw number) and into localized display text. Two rule sets decide whether an item counts as
 * finished: isFinished accepts any positive code, while isV2Finished depends on attr1 and the
 * license.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import com.melnebex.hseq.editor.model.IACheckpointType;
import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

import no.melnebex.hseq.free.R;
import no.melnebex.utils.StringUtils;

public class Checkpoint extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(primaryKey = true)
    public int id;

    public String dbId;
    public int ai_id;
    public int sort;
    public String title;
    /**
     * Answer code. In the string mappings 1 is yes, 2 no, 3 na and 4 yesno; number items use the
     * value itself. 0 is unanswered for isFinished and for the number display.
     */
    public Integer checkpoint = 0;
    public int cpIndex;

    public String desc;
    public String comment;
    public String imagePath;
    public String tooltip;

    /**
     * attr1 selects the isV2Finished rule: "0" counts as finished outright, "1" needs an answer or
     * a comment, and any other value finishes only headlines.
     */
    public String attr1;
    public String attr2;
    public String attr3;
    public String attr4;

    /**
     * Compared exactly against "Headline", "Comments only" and "Checkpoint"; null is never a
     * headline or a comments-only item.
     */
    public String kind;

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAi_id() {
        return ai_id;
    }

    public void setAi_id(int ai_id) {
        this.ai_id = ai_id;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(Integer checkpoint) {
        this.checkpoint = checkpoint;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCpIndex() {
        return cpIndex;
    }

    public void setCpIndex(int cpIndex) {
        this.cpIndex = cpIndex;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getAttr1() {
        return attr1;
    }

    public void setAttr1(String attr1) {
        this.attr1 = attr1;
    }

    public String getAttr2() {
        return attr2;
    }

    public void setAttr2(String attr2) {
        this.attr2 = attr2;
    }

    public String getAttr3() {
        return attr3;
    }

    public void setAttr3(String attr3) {
        this.attr3 = attr3;
    }

    public String getAttr4() {
        return attr4;
    }

    public void setAttr4(String attr4) {
        this.attr4 = attr4;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Headlines are always finished; others need a code above 0. checkpoint is unboxed here, so it
     * must be non-null.
     */
    public boolean isFinished(){
        return checkpoint>0 || isHeader();
    }

    public boolean isV2Finished(Boolean isProLicense){
        //If it is header, return true
        if (isHeader()) {
            return true;
        } else if (this.getAttr1() != null && this.getAttr1().equals("0")) {
            return true;
        } else if (this.getAttr1() != null && this.getAttr1().equals("1")) {

            // Widened to float only for the comparison. With a pro license the cutoff is above -1,
            // so code 0 finishes a pro item but not a free one.
            float tempNumber = checkpoint;

            // The pro license also accepts a value of 0
            if (isProLicense ? tempNumber > -1 : tempNumber > 0) {
                return true;
            } else if (this.isCommentOnly() && !StringUtils.isEmpty(this.comment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes outside 1 to 4, including 0, map to the empty string.
     */
    public String getCheckpointDBValue(){
        switch (checkpoint){
            case 1: return "yes";
            case 2: return "no";
            case 3: return "na";
            case 4: return "yesno";
        }
        return "";
    }

    public String getCheckpointDBValue(String type){
        // For number items the raw code is returned as text, so 0 becomes "0" here, while
        // getCheckpointAPPString shows 0 as empty.
        if (type != null && type.equals("number")) {
            return ""+checkpoint;
        }

        switch (checkpoint){
            case 1:
                return "yes";
            case 2:
                return "no";
            case 3:
                return "na";
            case 4:
                return "yesno";
        }
        return "";
    }

    /**
     * Number items show the code, with 0 as empty. Yesno items show localized Yes, No or NA for
     * codes 1 to 3. Code 4, and any other type value, give the empty string.
     */
    public String getCheckpointAPPString(IACheckpointType type, Context context) {
        if (type.getValue().equals("number")) {//number
            return checkpoint==0 ? "" : checkpoint+"";
        } else if (type.getValue().equals("yesno")){
            if (checkpoint==1) {
                return context.getResources().getString(R.string.Yes);
            } else if (checkpoint==2) {
                return context.getResources().getString(R.string.No);
            } else if (checkpoint==3) {
                return context.getResources().getString(R.string.NA);
            }
        }
        return "";
    }

    public boolean isHeader(){
        return kind!=null && kind.equals("Headline");
    }

    public boolean isCommentOnly() {
        return kind!=null && kind.equals("Comments only");
    }

    public boolean isCheckpointType(){
        // An empty kind also counts as a plain checkpoint.
        return StringUtils.isEmpty(kind) || kind.equals("Checkpoint");
    }

    public boolean isCheckpointAndCommentOnlyType(){
        // Same as isCheckpointType, but comments-only items are accepted too.
        return StringUtils.isEmpty(kind) || kind.equals("Checkpoint") || kind.equals("Comments only");
    }

}

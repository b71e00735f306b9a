package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

/**
 * Reads the cached editor definitions ("HSEQEditor", "HSEQIAEditor": arrays of report types, each
 * with "id", "label" and "fields") and picks labels in the stored language.
 */
public class HSEQEditorUtils {

    /**
     * The indexOfReport-th type (1-based) of the editor JSON, or null when the JSON is empty or
     * has no such type.
     */
    public static JSONObject getReportType(String editorJson, int indexOfReport) {
        if (StringUtils.isEmpty(editorJson)) {
            return null;
        }
        JSONArray types = JSON.parseArray(editorJson);
        if (indexOfReport < 1 || indexOfReport > types.size()) {
            return null;
        }
        return types.getJSONObject(indexOfReport - 1);
    }

    /**
     * The name of the indexOfReport-th type in the stored language, or "" when there is no such
     * type.
     */
    public static String getReportTypeName(SharedPreferencesHelper helper, String editorJson, int indexOfReport) {
        JSONObject type = getReportType(editorJson, indexOfReport);
        if (type == null) {
            return "";
        }
        return getLanguageLabelByLabels(helper, getLabels(type.getJSONArray("label"))).getValue();
    }

    /**
     * The fields of the indexOfReport-th type (1-based) of editorJson, keyed by column in the
     * editor's order, each with its options and their labels. The report is not read. Empty when
     * there is no such type.
     */
    public static Map<String, HSEQField> getHSEQFieldMap(Report report, String editorJson, int indexOfReport) {
        Map<String, HSEQField> map = new LinkedHashMap<String, HSEQField>();
        JSONObject type = getReportType(editorJson, indexOfReport);
        if (type != null) {
            addFields(map, type);
        }
        return map;
    }

    /**
     * The fields of the cached "HSEQIAEditor" types keyed by column: of the type whose id is
     * typeId, or of all types when typeId is null.
     */
    public static Map<String, HSEQField> getIAEditorFieldsMap(SharedPreferencesHelper helper, String typeId) {
        Map<String, HSEQField> map = new LinkedHashMap<String, HSEQField>();
        String json = helper.getValue("HSEQIAEditor");
        if (StringUtils.isEmpty(json)) {
            return map;
        }
        JSONArray types = JSON.parseArray(json);
        for (int i = 0; i < types.size(); i++) {
            JSONObject type = types.getJSONObject(i);
            if (typeId == null || typeId.equals(type.getString("id"))) {
                addFields(map, type);
            }
        }
        return map;
    }

    private static void addFields(Map<String, HSEQField> map, JSONObject type) {
        JSONArray fields = type.getJSONArray("fields");
        if (fields == null) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            JSONObject fieldJson = fields.getJSONObject(i);
            HSEQField field = JSON.parseObject(fieldJson.toJSONString(), HSEQField.class);
            field.setOptions(getOptions(fieldJson.getJSONArray("options")));
            map.put(field.getColumn(), field);
        }
    }

    /**
     * Options with their labels from the option's "text" array, and their children the same way.
     */
    private static ArrayList<HSEQOption> getOptions(JSONArray optionsAry) {
        ArrayList<HSEQOption> options = new ArrayList<HSEQOption>();
        if (optionsAry == null) {
            return options;
        }
        for (int i = 0; i < optionsAry.size(); i++) {
            JSONObject optionObj = optionsAry.getJSONObject(i);
            HSEQOption option = JSON.parseObject(optionObj.toJSONString(), HSEQOption.class);
            option.setLabels(getLabels(optionObj.getJSONArray("text")));
            option.setChildren(getOptions(optionObj.getJSONArray("children")));
            options.add(option);
        }
        return options;
    }

    private static ArrayList<HSEQLabel> getLabels(JSONArray labelAry) {
        ArrayList<HSEQLabel> labels = new ArrayList<HSEQLabel>();
        if (labelAry != null) {
            for (int i = 0; i < labelAry.size(); i++) {
                labels.add(JSON.parseObject(labelAry.getJSONObject(i).toJSONString(), HSEQLabel.class));
            }
        }
        return labels;
    }

    /**
     * Turns the app's short language key into the DB key, for example "no" becomes "nb_NO"; the
     * reverse of Language.getAPPLanguageKeyByDBKey. A null or empty key falls back to
     * DEFAULT_LANG; unlisted keys are returned unchanged.
     */
    public static String getDBLanguage(String appKey) {
        if (appKey == null || appKey.length() == 0) {
            appKey = AppConfiguration.DEFAULT_LANG;
        }
        String lang = appKey;

        if (appKey.equals("en")) lang = "en_US";
        else if (appKey.equals("no")) lang = "nb_NO";
        else if (appKey.equals("da")) lang = "da_DK";
        else if (appKey.equals("pt")) lang = "pt_BR";
        else if (appKey.equals("sv")) lang = "sv_SE";
        else if (appKey.equals("pl")) lang = "pl_PL";

        return lang;
    }

    public static HSEQLabel getLanguageLabelByLabels(Context context, List<HSEQLabel> labels) {
        return getLanguageLabelByLabels(new SharedPreferencesHelper(context), labels);
    }

    /**
     * The label in the stored language, else the first label; a label with value "" when there
     * are none.
     */
    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper helper, List<HSEQLabel> labels) {
        if (labels == null || labels.size() == 0) {
            HSEQLabel label = new HSEQLabel();
            label.setValue("");
            return label;
        }
        String lang = getDBLanguage(helper.getValue(SharedPreferencesHelper.LANGUAGE));
        for (int i = 0; i < labels.size(); i++) {
            if (lang.equals(labels.get(i).getLanguage())) {
                return labels.get(i);
            }
        }
        return labels.get(0);
    }
}

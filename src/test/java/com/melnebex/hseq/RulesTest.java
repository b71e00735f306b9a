/*
 * Calls the HSEQReportsUtils helpers and the models' own methods directly, with no screen, to pin
 * down their rules. It covers how a company restriction sets the module tab flags, how IA and QRA
 * reports become JSON, how dropdown lists and names are read from cached editor data, and how
 * models are parsed from JSON. The @Before step waits for the restriction data the start caches,
 * so the tests' own writes come after it. The item and checkpoint builders make form fields and
 * checkpoints, and values() joins chosen JSON keys so a single assertion covers several fields.
 */
package com.melnebex.hseq;

import static com.melnebex.hseq.util.HSEQReportsUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.melnebex.hseq.models.*;
import com.melnebex.hseq.reports.models.ReportItem;
import com.melnebex.hseq.reports.models.ReportItem.FieldTypeEnum;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import no.melnebex.utils.SharedPreferencesHelper;

/** The rules of the public helpers the jobs rest on: restrictions, report JSON, lists, models. */
public class RulesTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferencesHelper sph = new SharedPreferencesHelper(app);

    /** The start's fetch of the editor data commits last: the tests write after it. */
    @Before
    public void editorDataCached() {
        waitFor(() -> !sph.getValue("hseqRestrictionsJson").isEmpty());
    }

    @Test
    public void restrictionMatchesWholeTrimmedNamesUntilAnEmptyEntryAndSetsTheTabs() {
        // Single-quoted JSON. Names are trimmed and compared without regard to case, so " Acme AS
        // " matches "ACME AS", while a partial name gets null. The entry after the empty company
        // name is never reached, so "late" gets null too.
        sph.putValue("hseqRestrictionsJson", "{'data':[{'company_name':' Acme AS ','modules':',quick,doc,timesheet,'},"
                + "{'company_name':''},{'company_name':'Late','modules':',ia,'}]}");
        sph.putValue(SharedPreferencesHelper.SETTING3, "ACME AS");
        sph.commit();
        assertNull(getRestriction("Acme", sph));
        assertNull(getRestriction("late", sph));

        updateModuleShowOrNot(sph, app);
        // In tabs() order, ",quick,doc,timesheet," turns on quick reports, timesheets and
        // documents; infocenter stays on though it is not listed.
        assertEquals(List.of(true, false, false, true, false, true), tabs());
        // A company without a restriction sees every module again.
        sph.putValue(SharedPreferencesHelper.SETTING3, "Other");
        sph.commit();
        updateModuleShowOrNot(sph, app);
        assertEquals(List.of(true, true, true, true, true, true), tabs());
        // Each updateModuleShowOrNot call sends one VISIBLE_TABS broadcast: two calls, two
        // intents.
        assertEquals(2, shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(intent -> "VISIBLE_TABS".equals(intent.getAction())).count());
    }

    @Test
    public void iaJsonHasOptionIdsConnectedColumnsStatusScoreAndDbDates() throws Exception {
        com.alibaba.fastjson.JSONArray types = JSON.parseArray(sph.getValue("HSEQIAEditor"));
        // The cached CHECK editor object is appended to the first IA type's fields before the JSON
        // is built, so that type's fields are sent as well.
        types.getJSONObject(0).getJSONArray("fields").add(JSON.parseObject(sph.getValue("HSEQCHECKEditor")));
        sph.putValue("HSEQIAEditor", types.toJSONString());
        sph.commit();
        Report ia = new Report();
        // The score "85,5 %" is expected as 85.5, and the date 15.01.2026 as ia_date 2026-01-15.
        ia.setOverall_score("85,5 %");
        ia.setDate("15.01.2026");
        ReportItem due = item("due", FieldTypeEnum.textfield, "16.01.2026");
        due.setTextfieldType(ReportItem.TextFieldTypeEnum.date);
        // Newlines in text become <Br/> while quotes stay. The connected spinner's picks 1, 1, 1
        // yield the ids 1, 11 and 111 in the expected string. An empty status argument gives "In
        // Progress" here.
        List<ReportItem> items = List.of(due, item("location", FieldTypeEnum.textfield, "Hall \"B\"\nGate 2"),
                item("area", FieldTypeEnum.spinner, null, 2), item("reference", FieldTypeEnum.connected_spinner, null, 1, 1, 1));
        JSONObject sent = new JSONObject(getIANewJson(ia, List.of(checkpoint(1, 0, null), checkpoint(2, 1, "a\nb")), app, items, ""));
        assertEquals("2026-01-16 Hall \"B\"<Br/>Gate 2 42 1 11 111 85.5 2026-01-15 In Progress", values(sent,
                "due", "location", "area", "reference", "construction_site", "builder", "activity", "ia_date", "status"));
        JSONArray checkpoints = sent.getJSONArray("checkpoints");
        // Checkpoint value 1 is sent as "yes" with an empty cause, and value 2 as "no" with its
        // cause text and the comment's newline turned into <Br/>.
        assertEquals("yes  no cause2 a<Br/>b", values(checkpoints.getJSONObject(0), "cp_value", "cause") + " "
                + values(checkpoints.getJSONObject(1), "cp_value", "cause", "comments"));

        // Blank spinner rows, an explicit status, and a number-type inspection sending the raw value.
        ia.setDepartment("number");
        sent = new JSONObject(getIANewJson(ia, List.of(checkpoint(2, 0, null)), app,
                List.of(item("area", FieldTypeEnum.spinner, null, 0), item("reference", FieldTypeEnum.connected_spinner, null, 0)), "Draft"));
        assertEquals("  Draft 2", values(sent, "area", "reference", "status") + " " + sent.getJSONArray("checkpoints").getJSONObject(0).get("cp_value"));
        // A null status with a checkpoint value of 7 yields "Completed".
        assertEquals("Completed", new JSONObject(getIANewJson(ia, List.of(checkpoint(7, 0, null)), app,
                List.of(), null)).get("status"));
    }

    @Test
    public void iaJsonSendsTheTypedTextAndEachCheckpointsId() throws Exception {
        IA ia = new IA();
        ia.company = "Nord \"AS\"";
        ia.location = "Hall \"B\"";
        ia.parti = "";
        ia.conclusion = "";
        ia.date = "15.01.2026";
        Checkpoint first = checkpoint(1, 0, null);
        first.dbId = "7";
        Checkpoint second = checkpoint(2, 0, null);
        second.dbId = "8";
        // Quotes in the typed text survive the round trip through the JSON string, and each
        // checkpoint's dbId is sent as its cp_id.
        JSONObject sent = new JSONObject(getIAJson(ia, List.of(first, second), app));
        assertEquals("Nord \"AS\" Hall \"B\"", values(sent, "company", "location"));
        JSONArray checkpoints = sent.getJSONArray("checkpoints");
        assertEquals("7 8", values(checkpoints.getJSONObject(0), "cp_id") + " " + values(checkpoints.getJSONObject(1), "cp_id"));
    }

    @Test
    public void labelTitleIsEmptyBeforeTheEditorIsStored() {
        // An empty HSEQEditor yields an empty title rather than an error.
        sph.putValue("HSEQEditor", "");
        sph.commit();
        assertEquals("", getLabelTitleByDbId(app, "title", sph));
    }

    @Test
    public void qraJsonUsesItsKeysRiskNamesAndSortOrder() throws Exception {
        SJA sja = new SJA();
        sja.qra = true;
        sja.mainTask = "Lift";
        sja.date = "15.01.2026";
        sja.isTotal = 2;
        // The SJA is saved first so that its id exists for each risk's pid.
        sja.save();
        // Risks are saved in sort order 2 then 1, yet the JSON lists them by sort, so "Step 1"
        // comes first with task_order 0.
        for (int sort : new int[] {2, 1}) {
            Risk risk = new Risk();
            risk.pid = sja.id;
            risk.sort = sort;
            risk.subtask = "Step " + sort;
            // For sort 1 this gives risk 2 (yellow), new risk 0 (empty) and action 1 (Yes); for
            // sort 2 it gives 3 (red), 1 (green) and 2 (No).
            risk.riskValue = sort + 1;
            risk.newRiskValue = sort - 1;
            risk.actionPerformed = sort;
            risk.save();
        }
        JSONObject sent = new JSONObject(getSJAJson(sja, app));
        // mainTask is sent as comments, the date reformatted, and isTotal 2 as risk_acceptable
        // "No".
        assertEquals("Lift 2026-01-15 No", values(sent, "comments", "qra_date", "risk_acceptable"));
        JSONArray subtasks = sent.getJSONArray("subtasks");
        String[] keys = {"process_step", "potential_risks", "risk_value", "new_risk_value", "action_performed", "task_order"};
        assertEquals("Step 1  yellow  Yes 0", values(subtasks.getJSONObject(0), keys));
        assertEquals("Step 2  red green No 1", values(subtasks.getJSONObject(1), keys));
    }

    @Test
    public void connectedDropdownsReceiversAndHtmlEncoding() {
        for (int i = 0; i < 2; i++) { // the blank row is added once per call, not piled up
            assertEquals(List.of("", "Site A"), getSiteTitleList("1", sph));
        }
        // Builders are looked up by type "1" and site "11", again with a leading blank row.
        assertEquals(List.of("", "Builder One"), getBuilderTitleList("1", "11", sph));
        // Receiver setting 6 resolves to a full name, and an unknown id gives an empty string.
        assertEquals("Per Lie", getFullNameBySettingId("6", sph));
        assertEquals("", getFullNameBySettingId("7", sph));

        // A space becomes %20, '-', '*', '_' and '.' stay as they are, and '<', '&' and the
        // newline are percent-encoded.
        assertEquals("a%20b-*_.%3C%26%0A", htmlEncode("a b-*_.<&\n"));
    }

    @Test
    public void checkpointFinishRules() {
        Checkpoint cp = checkpoint(0, 0, null);
        assertFalse(cp.isFinished());
        cp.attr1 = "1";
        assertTrue(cp.isV2Finished(true)); // the pro license accepts 0
        assertFalse(cp.isV2Finished(false));
        // A "Comments only" checkpoint is finished by a comment without the pro license, but
        // without attr1 it is unfinished even with the license.
        cp.kind = "Comments only";
        cp.comment = "Seen";
        assertTrue(cp.isV2Finished(false));
        cp.attr1 = null;
        assertFalse(cp.isV2Finished(true));
        // A Headline counts as finished under both rules.
        cp.kind = "Headline";
        assertTrue(cp.isFinished() && cp.isV2Finished(false));

    }

    @Test
    public void eventsPagesAndGalleriesFromJson() throws Exception {
        JSONObject json = new JSONObject("{id:'e1',modifyDate:2000,creationDate:1,startDate:1,endDate:3,titleMap:{en:'',no:'Hei'},"
                + "contentMap:{en:'Body'},photoGalleryId:'g1',videoGalleryId:''}");
        // Keys are unquoted in this relaxed JSON. The empty "en" title falls back to the "no"
        // text, and content asked for in "da" falls back to "en".
        Event event = Event.fromJSON(json);
        event.save();
        assertEquals("Hei Body", event.getTitle("en") + " " + event.getContent("da"));
        json.put("titleMap", new JSONObject("{en:'New'}"));
        assertEquals("Hei", Event.fromJSON(json).getTitle("en")); // same date: kept
        json.put("modifyDate", 2001);
        // A newer modifyDate replaces the stored title.
        assertEquals("New", Event.fromJSON(json).getTitle("en"));
        json.remove("photoGalleryId");
        // Without photoGalleryId the event is rejected and fromJSON returns null.
        assertNull(Event.fromJSON(json.put("id", "e2")));

        Infopage page = new Infopage();
        page.titleMap = "{\"en\":\"\",\"da\":\"Hej\"}";
        page.contentMap = "{\"en\":\"\"}";
        // The empty "en" title falls back to "da", while the empty content stays empty, giving
        // just "Hej".
        assertEquals("Hej", page.getTitle("en") + page.getContent("en"));

        JSONObject gallery = new JSONObject("{id:'g1',title:'Day',modifyDate:2,creationDate:1,photos:["
                + "{identifier:'p1',title:'A',description:'',thumbnailFile:{url:'a.jpg',creationDate:'5'}},{identifier:'p2'}]}");
        assertEquals(1, Photogallery.fromJSON(gallery).photos.size()); // p2 has no title: skipped
        // Photo p1 is parsed again with a new title and no thumbnail.
        gallery.getJSONArray("photos").getJSONObject(0).put("title", "B").remove("thumbnailFile");
        Photogallery.fromJSON(gallery);
        List<Photo> photos = new Select().from(Photo.class).execute();
        Photo photo = photos.get(0); // the stored row reused, its thumbnail kept
        // One row remains: title updated to B, thumbnail a.jpg and creation time 5 kept, still
        // linked to gallery g1.
        assertEquals("1 B a.jpg 5 g1", photos.size() + " " + photo.title + " " + photo.thumbUrl + " "
                + photo.creationDate.getTime() + " " + photo.photogalleryId);
    }

    @Test
    public void languageKeysNamesAndTheTimesheetsModule() {
        // A null DB key maps to "en" and "fr_FR" stays as it is; "no" is named Norsk, an empty key
        // English, and "it" is returned unchanged.
        assertEquals("en fr_FR Norsk English it", Language.getAPPLanguageKeyByDBKey(null) + " " + Language.getAPPLanguageKeyByDBKey("fr_FR") + " "
                + Language.getAPPLanguageNameByKey("no") + " " + Language.getAPPLanguageNameByKey("") + " "
                + Language.getAPPLanguageNameByKey("it"));

        // OFF, built with false, never shows; TIMESHEETS shows only for language "no", and SJA
        // shows for both languages.
        Sidebar sidebar = new Sidebar(app, List.of(new SidebarModule("TIMESHEETS", 0, "", null, true, "F", null),
                new SidebarModule("OFF", 0, "", null, false, "F", null), new SidebarModule("SJA", 0, "", "tab_sja", true, null, "A")));
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "da");
        sph.commit();
        assertEquals(List.of("SJA"), ids(sidebar.getVisibleSidebarModules()));
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        sph.commit();
        assertEquals(List.of("TIMESHEETS", "SJA"), ids(sidebar.getVisibleSidebarModules()));
    }

    /** The flags of quick reports, IA, SJA, timesheets, broadcasts and documents. */
    private List<Boolean> tabs() {
        // The order matches the lists asserted above: quick reports, ia, sja, timesheets,
        // infocenter, documents.
        return java.util.stream.Stream.of("quickreports", "ia", "sja", "timesheets", "infocenter", "doc")
                .map(tab -> sph.getBoolean("tab_" + tab, false)).toList();
    }

    /** A field of the form; indexes: the 1-based option, child and grandchild picked. */
    private static ReportItem item(String dbId, FieldTypeEnum type, String value, int... indexes) {
        ReportItem item = new ReportItem();
        item.setDbId(dbId);
        item.setFieldType(type);
        item.setValue(value);
        // copyOf pads missing picks with 0, so item("area", ..., 2) gets second and third indexes
        // of 0.
        int[] picked = java.util.Arrays.copyOf(indexes, 3);
        item.setIndex(picked[0]);
        item.setIndex_second(picked[1]);
        item.setIndex_third(picked[2]);
        return item;
    }

    private static Checkpoint checkpoint(int value, int cpIndex, String comment) {
        Checkpoint cp = new Checkpoint();
        cp.checkpoint = value;
        cp.cpIndex = cpIndex;
        cp.comment = comment;
        return cp;
    }

    /** The values of the keys, joined by spaces. */
    private static String values(JSONObject json, String... keys) {
        // opt gives null for a missing key, which String.valueOf turns into "null".
        return java.util.Arrays.stream(keys).map(key -> String.valueOf(json.opt(key))).collect(java.util.stream.Collectors.joining(" "));
    }

    private static List<String> ids(List<SidebarModule> modules) {
        return modules.stream().map(SidebarModule::getId).toList();
    }
}

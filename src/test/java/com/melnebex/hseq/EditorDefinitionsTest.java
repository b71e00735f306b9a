package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;

import com.melnebex.hseq.editor.HSEQEditorUtils;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import no.melnebex.utils.SharedPreferencesHelper;

/** The app's start fetches the editor definitions from the backend stand-in into the preferences. */
public class EditorDefinitionsTest extends AppTest {

    @Test
    public void theStartCachesWhatTheEditorsRead() {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(RuntimeEnvironment.getApplication());
        waitFor(() -> !sph.getValue("hseqRestrictionsJson").isEmpty());
        // Read back through the app's own readers: report types, link fields, IA types, the
        // connected dropdown, the receivers and the restrictions.
        assertEquals(List.of("", "Low", "Medium", "High"), HSEQReportsUtils.getTitleList("severity", sph));
        assertEquals(List.of("", "Quality", "HSE"), HSEQReportsUtils.getTitleList("category", sph));
        assertEquals(Set.of("location", "ia_date", "conclusion", "area"), HSEQEditorUtils.getIAEditorFieldsMap(sph, null).keySet());
        assertEquals(List.of("", "Project North"), HSEQReportsUtils.getRefTitleList(sph));
        assertEquals(List.of("", "Ann Berg", "Per Lie"), HSEQReportsUtils.getReceiverFullNameList(sph));
        assertEquals(",quick,sja,", HSEQReportsUtils.getRestriction("South", sph).getModules());
    }
}

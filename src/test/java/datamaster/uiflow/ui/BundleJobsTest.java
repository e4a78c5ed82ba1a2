/*
 * Loads the English texts for both the data and the UI side. It then fetches one locale class from
 * each by its bundle key and checks one translated field, so a missing or renamed key or field
 * fails this test.
 */
package datamaster.uiflow.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import datamaster.uiflow.UtilConsts;
import org.junit.jupiter.api.Test;
import welvilio.admin.LogDataClient;

/** Languages: choosing "en" maps the shipped bundles welvilio.locale.res and resUI onto the Locale classes. */
class BundleJobsTest {

    @Test
    void englishTextsFromTheBundles() {
        BundleDM.initDM("en");
        BundleDM.initUI("en");
        var dm = (LogDataClient.Locale) BundleDM.keyClassDM("en", "admin.log", LogDataClient.Locale.class, () -> null);
        assertEquals("Name in catalogue", dm.catalogName);
        var ui = (UtilConsts.Locale) BundleDM.keyClassUI("en", "utils", UtilConsts.Locale.class, () -> null);
        assertEquals("Save", ui.save);
    }
}

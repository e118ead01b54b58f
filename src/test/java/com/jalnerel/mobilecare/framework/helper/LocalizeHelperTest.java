package com.jalnerel.mobilecare.framework.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizeHelperTest {

    @Test
    public void aLanguageWithoutItsOwnTableGetsTheEnglishText() {
        LocalizeHelper.loadLocalizeLanguage();
        assertEquals("OK", LocalizeHelper.getLocalizedString("values-de-rDE", "ok"));
        LocalizeHelper.clearCache();
        assertEquals("", LocalizeHelper.getLocalizedString("values-en", "ok"));
    }
}

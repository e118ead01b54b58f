package com.jalnerel.mobilecare.framework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalnerel.mobilecare.ServerRule;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoader;
import com.jalnerel.mobilecare.framework.helper.LanguageResourceLoaderTest;
import com.jalnerel.mobilecare.message.EventCenter;
import com.jalnerel.mobilecare.message.MessageListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import language.LanguageSettings;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    @Rule
    public ServerRule server = new ServerRule();
    private final Locale deviceLocale = Locale.getDefault();

    @Before
    public void newInstall() {
        LanguageSettings.getInstance().clear();
        LanguageResourceLoader.getInstance().clearCache();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(deviceLocale);
    }

    @Test
    public void firstStartFetchesThePackOfTheDeviceLanguageThenUsesIt() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        server.store().putFile("lanpkg/values-de-rDE.zip", LanguageResourceLoaderTest.pack("values-de-rDE", "Gut"));
        List<Intent> announced = new ArrayList<>();
        MessageListener listener = announced::add;
        EventCenter.getInstance().addListener(EventCenter.LANGUAGE_DOWN_SUCCESS, listener);

        ServerRule.offMain(() -> {
            LanguageManager.selectDefaultLanguage();
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        EventCenter.getInstance().removeListener(EventCenter.LANGUAGE_DOWN_SUCCESS, listener);

        assertEquals("values-de-rDE", LanguageSettings.getInstance().getLanguageCode());
        assertTrue(LanguageResourceLoader.getInstance().hasResourceZip("values-de-rDE"));
        assertEquals(1, announced.size());

        LanguageManager.switchLanguage();
        assertEquals(2, LanguageSettings.getInstance().getStatus());
        assertEquals("Gut", LanguageResourceLoader.getString("ok"));
    }

    @Test
    public void aBuiltInDeviceLanguageIsUsedWithoutDownload() {
        Locale.setDefault(new Locale("ru", "RU"));
        LanguageManager.switchLanguage();
        assertEquals("values-ru-rRU", LanguageSettings.getInstance().getLanguageCode());
        assertEquals(0, LanguageSettings.getInstance().getStatus());
        assertFalse(LanguageResourceLoader.getInstance().hasResourceZip("values-ru-rRU"));
    }

    @Test
    public void aSpanishDeviceOfAnUnlistedRegionGetsSpanish() {
        Locale.setDefault(new Locale("es", "MX"));
        LanguageManager.getInstance().ensureDefaultLanguage();
        assertEquals("values-es-rES", LanguageSettings.getInstance().getLanguageCode());
    }
}

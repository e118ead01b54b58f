package com.jalnerel.mobilecare.framework.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnerel.mobilecare.framework.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguageResourceLoaderTest {

    /** A language pack as the server holds it: a folder with strings and arrays files. */
    public static byte[] pack(String folder, String okText) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(folder + "/"));
            zip.putNextEntry(new ZipEntry(folder + "/strings.xml"));
            zip.write(("<resources><string name=\"ok\">" + okText + "</string>"
                    + "<string name=\"help\">Line1\\nIt\\'s</string></resources>").getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(folder + "/arrays.xml"));
            zip.write(("<resources><string-array name=\"e\"><item>Deutsch</item></string-array></resources>").getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    @Test
    public void aLoadedPackComesBeforeTheAppsOwnStrings() throws Exception {
        File zip = new File(LogUtils.getLogDirectory(), "values-de-rDE.zip");
        zip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(pack("values-de-rDE", "Gut"));
        }
        LanguageResourceLoader loader = LanguageResourceLoader.getInstance();
        assertEquals("OK", LanguageResourceLoader.getString("ok"));

        assertTrue(loader.loadResourceZip(zip));
        assertTrue(loader.isLoaded());
        assertEquals("Gut", LanguageResourceLoader.getString("ok"));
        assertEquals("Line1\nIt's", LanguageResourceLoader.getString("help"));
        assertEquals("Cancel", LanguageResourceLoader.getString("cancel"));
        assertArrayEquals(new String[]{"Deutsch"}, LanguageResourceLoader.getStringArray("e"));
        assertEquals("no_such_key not fount!", LanguageResourceLoader.getString("no_such_key"));

        assertFalse(loader.loadResourceZip(new File(zip.getParent(), "missing.zip")));
        assertEquals("OK", LanguageResourceLoader.getString("ok"));
    }

    @Test
    public void aPackWithItsFilesAtTheRootAndAnIntegerArrayLoads() throws Exception {
        File zip = new File(LogUtils.getLogDirectory(), "values-it-rIT.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("strings.xml"));
            out.write("<resources><string name=\"ok\">Bene</string></resources>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("arrays.xml"));
            out.write(("<resources><integer-array name=\"n\"><item>1</item></integer-array>"
                    + "<string-array name=\"e\"><item>Italiano</item></string-array>"
                    + "<integer-array name=\"m\"><item>2</item></integer-array></resources>").getBytes("UTF-8"));
        }
        assertTrue(LanguageResourceLoader.getInstance().loadResourceZip(zip));
        assertEquals("Bene", LanguageResourceLoader.getString("ok"));
        assertArrayEquals(new String[]{"Italiano"}, LanguageResourceLoader.getStringArray("e"));
        LanguageResourceLoader.getInstance().clearCache();
    }
}

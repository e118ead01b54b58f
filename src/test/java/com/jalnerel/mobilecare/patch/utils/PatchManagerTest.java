package com.jalnerel.mobilecare.patch.utils;

import static org.junit.Assert.assertTrue;

import com.jalnerel.mobilecare.Await;
import com.jalnerel.mobilecare.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import app.config2.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PatchManagerTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** A patch jar holding the test's patch class. */
    private static byte[] patchJar() throws Exception {
        String entry = com.jalnerel.mobilecare.patch.PatchManager.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes);
             InputStream in = PatchManagerTest.class.getClassLoader().getResourceAsStream(entry)) {
            jar.putNextEntry(new JarEntry(entry));
            in.transferTo(jar);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aPatchNamedByTheConfigIsDownloadedCheckedAndRun() throws Exception {
        byte[] jar = patchJar();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jar)));
        String jarUrl = AppConfig.getPatchConfigUrl().replace("/config/patch", "/patch/patch.jar");
        server.store().putFile("patch/patch.jar", jar);
        server.store().putFile("config/patch", ("[{\"deviceId\":\"\",\"channel\":\"\",\"version\":\"\",\"country\":\"\","
                + "\"lang\":\"\",\"toggle\":1,\"url\":\"" + jarUrl + "\",\"md5\":\"" + md5 + "\"}]").getBytes(StandardCharsets.UTF_8));
        PatchConfig.getInstance().setLastCheckTime(0);

        assertTrue(PatchManager.updateConfig()); // as a push of type 9 asks
        Await.until("the patch to run", () -> com.jalnerel.mobilecare.patch.PatchManager.CALLS.contains("onDownload"));
        assertTrue(PatchConfig.getInstance().getPatchLocalPath().endsWith("patch.jar"));
    }
}

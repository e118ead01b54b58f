/*
 * Checks whether the installed app is signed with a certificate whose serial number equals
 * expectedSerial. When AppConfig.isTest reports true, it returns true without reading the package.
 * Otherwise it reads the package signatures, parses the first as an X.509 certificate and compares
 * the serial. Any failure, including a null or empty signature array, is caught and gives false.
 */
package com.jalnerel.mobilecare.framework.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.config2.AppConfig;

import com.jalnerel.mobilecare.MobileCare;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureVerifier {
    private final String expectedSerial = "1350287219";

    public SignatureVerifier() {
    }

    public boolean checkSignature() {
        try {
            if (AppConfig.isTest()) {
                return true;
            }
            Context context = MobileCare.getInstance().getBaseContext();
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature sig = signatures[0];
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
            // BigInteger.toString yields base-10 digits, the same form expectedSerial is written
            // in.
            String serialNumber = cert.getSerialNumber().toString();
            return serialNumber.equals(expectedSerial);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}

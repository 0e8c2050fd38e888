/*
 * Loads an X.509 certificate from a file and checks its validity period. loadCertificate logs read
 * or parse failures and returns null instead of throwing, so callers must null-check before
 * passing the result to checkCertificateValidity, which lets its CertificateException reach the
 * caller.
 */
package com.elvavo.utils;

import com.elvavo.ElvavoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CertificateUtils {
    @Nullable
    public static X509Certificate loadCertificate(@Nonnull File certFile) {
        X509Certificate ca = null;
        InputStream in = null;

        try {
            in = new FileInputStream(certFile);

            CertificateFactory cf = CertificateFactory.getInstance("X509");
            ca = (X509Certificate) cf.generateCertificate(in);
        } catch (FileNotFoundException | CertificateException e) {
            ElvavoLog.error("Failed to read cert. " + certFile, e);
        } finally {
            // The stream is still null when the FileInputStream constructor failed, so there is
            // nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    ElvavoLog.warn("Error on close CA input stream" + e.getMessage());
                }
            }
        }

        return ca;
    }

    public static void checkCertificateValidity(X509Certificate certificate)
            throws CertificateException {
        // Checks against the current time and throws a CertificateException subclass when expired
        // or not yet valid; the debug line runs only when the check passes.
        certificate.checkValidity();
        ElvavoLog.debug("Passed certificate valid time check");
    }
}

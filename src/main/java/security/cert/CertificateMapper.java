package security.cert;

import java.security.cert.X509Certificate;

/**
 * Maps one X.509 certificate to another.
 */
public interface CertificateMapper {

    /**
     * @param certificateChain the certificate to map
     * @return the certificate it maps to
     */
    @org.jetbrains.annotations.Nullable
    X509Certificate transform(@org.jetbrains.annotations.NotNull X509Certificate certificateChain);
}

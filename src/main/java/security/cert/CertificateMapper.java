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
    @nullness.Nullable
    X509Certificate transform(@nullness.NotNull X509Certificate certificateChain);
}

/*
 * Builds a PKCS12 trust store in memory that holds one certificate, read from the file
 * Constants.SERVER_CA_CERT in the directory Constants.getCertsPath(). SSLFactoryUtil uses it to
 * trust the connectivity-pack service. The file is read again on every call.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Provides the trust store holding the connectivity-pack service's CA certificate, read from the
 * file server-ca-cert under the certificates path.
 */
public class KeyStoreProvider {

    public KeyStore getTrustStore() throws IOException, GeneralSecurityException {
        Path certificate = Paths.get(Constants.getCertsPath(), Constants.SERVER_CA_CERT);
        String password = Constants.getPKCS12Password();
        KeyStore trustStore = KeyStore.getInstance(Constants.KEYSTORE_PKCS12);
        // Loading from a null stream creates an empty store. A missing password is passed as null
        // instead of failing.
        trustStore.load(null, password != null ? password.toCharArray() : null);
        try (InputStream in = Files.newInputStream(certificate)) {
            // The certificate is stored under the same name as its file, and it is the store's
            // only entry.
            trustStore.setCertificateEntry(Constants.SERVER_CA_CERT,
                    CertificateFactory.getInstance(Constants.CERTIFICATE_FACTORY_X509).generateCertificate(in));
        }
        return trustStore;
    }
}

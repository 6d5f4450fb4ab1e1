/*
 * Turns the trust store from KeyStoreProvider into a TLS SSLContext for the REST and websocket
 * clients. Any failure while reading the certificate or building the context becomes one
 * ApiClientException that names the certificates path.
 */
package com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client;

import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.client.error.ApiClientException;
import com.ibm.eventstreams.connect.connectivitypacksource.connectivitypack.utils.Constants;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the TLS context for the connectivity-pack REST API and websocket.
 */
public final class SSLFactoryUtil {

    private SSLFactoryUtil() {
    }

    /** A TLS context that trusts the certificates of the provider's trust store. */
    public static SSLContext buildSslContext(KeyStoreProvider keyStoreProvider) throws ApiClientException {
        try {
            // Trust managers use the platform's default algorithm, so only the certificates in the
            // provider's store are trusted, not the JDK's default ones.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStoreProvider.getTrustStore());
            SSLContext sslContext = SSLContext.getInstance(Constants.SSL_CONTEXT_TLS);
            // Passing null key managers means no client certificate is offered, and passing a null
            // SecureRandom uses the default one.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            // Catches every Exception, including a missing certificate file, so callers only deal
            // with ApiClientException.
            throw new ApiClientException("Failed to build the SSL context from " + Constants.getCertsPath(), e);
        }
    }
}

package mps.client.smartsdk.install;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Makes one CustomTrustManager the default for HttpsURLConnection, so that the device's
 * self-signed certificate is accepted and recorded. The certificate does not name the device's
 * address, so the host name is not checked against it.
 */
public class AppTrustManager
{
    private final CustomTrustManager _trustManager = new CustomTrustManager();

    public AppTrustManager() throws GeneralSecurityException
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { _trustManager }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
    }

    public CustomTrustManager getTrustManager()
    {
        return _trustManager;
    }
}

/*
 * Both check methods record the chain and never reject it for lack of trust, whichever side of the
 * connection calls them. getCertMap returns the live map, not a copy, so certificates from later
 * handshakes show up in it. Hashtable lets handshakes on several threads record at once, and a
 * certificate seen twice keeps one entry.
 */
package mps.client.smartsdk.install;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;

/**
 * Accepts the self-signed certificate chain that a device presents and records each certificate,
 * keyed by its SHA-256 fingerprint in hex, so that RxspConfigurator can trust it later.
 */
public class CustomTrustManager implements X509TrustManager
{
    private final Map<String, X509Certificate> _certMap = new Hashtable<String, X509Certificate>();

    public Map<String, X509Certificate> getCertMap()
    {
        return _certMap;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        recordChain(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        recordChain(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }

    private void recordChain(X509Certificate[] chain) throws CertificateEncodingException
    {
        try
        {
            // A fresh digest per call keeps concurrent handshakes apart; digest() resets it after
            // each certificate, so one instance serves the whole chain.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (X509Certificate cert : chain)
            {
                _certMap.put(Hex.encodeHexString(digest.digest(cert.getEncoded())), cert);
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}

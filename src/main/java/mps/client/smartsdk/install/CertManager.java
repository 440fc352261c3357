package mps.client.smartsdk.install;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Encodes certificate files (PEM or DER) as the Base64 of their DER bytes, the form a device is
 * told to trust.
 */
public class CertManager
{
    private final List<String> _certificatePaths;

    public CertManager(List<String> certificatePaths)
    {
        _certificatePaths = certificatePaths;
    }

    /**
     * The encoded certificates, in the order of the paths. Throws when a file is not a readable
     * X.509 certificate.
     */
    public List<String> getCertFiles() throws IOException, CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        List<String> certFiles = new ArrayList<String>();
        for (String path : _certificatePaths)
        {
            try (InputStream in = new FileInputStream(path))
            {
                certFiles.add(Base64.encodeBase64String(factory.generateCertificate(in).getEncoded()));
            }
        }
        return certFiles;
    }

    /**
     * Prints each encoded certificate on its own line.
     */
    public int generateTrustCertData()
    {
        try
        {
            for (String certFile : getCertFiles())
            {
                System.out.println(certFile);
            }
        }
        catch (IOException | CertificateException ex)
        {
            System.err.println("An error occurred while reading a certificate: " + ex.getMessage());
            return ExitCode.InvalidArguments.getValue();
        }
        return ExitCode.Success.getValue();
    }
}

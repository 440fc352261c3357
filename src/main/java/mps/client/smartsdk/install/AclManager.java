package mps.client.smartsdk.install;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the access control list that names the service programs the installer may read and write.
 */
public class AclManager
{
    private static final String AclResource = "/rxsp.acl";

    public String getAclContents() throws IOException
    {
        try (InputStream in = AclManager.class.getResourceAsStream(AclResource))
        {
            if (in == null)
            {
                throw new IOException("Resource " + AclResource + " not found.");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

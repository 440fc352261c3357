package mps.client.smartsdk.install;

/**
 * List of available actions that this installer performs.
 */
public class Actions
{
    /**
     * These are matched against the lowercased first argument, so they must stay lowercase.
     */
    public static final String INSTALL_SERVLET = "install-servlet";
    public static final String INSTALL_APPS = "install-apps";
    public static final String UNINSTALL = "uninstall";
    public static final String CERTGEN = "certgen";
    public static final String VALIDATE_PASSWORD = "validate-password";
}

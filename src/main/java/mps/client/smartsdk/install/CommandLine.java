/*
 * Parses the installer's positional arguments once, in the constructor, and exposes the results
 * through getters that Main reads after checking IsValid. The first argument names the action,
 * matched case-insensitively against the Actions constants, and selects a per-action parser that
 * stores fields and returns whether the argument shape was acceptable. Credentials arrive as one
 * colon-separated string of Base64 parts, which parseCreds decodes into three fields. Any
 * exception thrown while parsing, including an index past the end of the array, is caught and
 * marks the whole command line invalid, so the getters are only meaningful when IsValid returns
 * true.
 */
package mps.client.smartsdk.install;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Represents the command line arguments passed in.
 */
public class CommandLine
{
    private boolean _isValid;

    private String _action;

    private String _deviceId;
    private String _customerId;

    private String _deviceUsername;
    private String _devicePassword;
    private String _remoteInstallPassword;
    private String _ipAddress;

    private ApplicationTarget _appTarget;
    private String _siteServiceUrl;
    private String _pullPrintUrl;
    /**
     * Set only by install-apps, like the device id, both URLs, the JWT secret, the
     * nonExistUserLogin value and the customer id; other actions leave them null.
     */
    private String _workflow;
    private String _jwtSecret;
    private String _nonExistUserLogin;

    /**
     * Null until parseCerts runs, which only install-apps and certgen do, so other actions get
     * null from getCertificates.
     */
    private ArrayList<String> _certificates;

    public CommandLine(String[] args)
    {
        try
        {
            _isValid = ParseCommandLine(args);
        }
        catch (Exception ex)
        {
            _isValid = false;
        }
    }

    public boolean IsValid()
    {
        return _isValid;
    }


    public String getUsageString ()
    {
        final String USAGE =
                "Usage: java -jar smartsdk-installer.jar <command>\n" +
                        "\n" +
                        "where <command> is one of the following:\n" +
                        "\n" +
                        "install-servlet <ip-address-or-hostname> <credential-string>\n" +
                        "\tInstalls the RXSP servlet to the device.\n" + "\n" +
                        "install-apps <ip-address-or-hostname> <credential-string> <application-target> <device-id> <site-service-url> <pull-print-url> <workflow> [trustcert1, trustcert2, ...]\n" +
                        "\tInstalls the authentication/pull print app(s) to the device.\n" + "\n" +
                        "uninstall <ip-address-or-hostname> <credential-string> <application-target>\n" +
                        "\tUninstalls the authentication/pull print app(s) from the device.\n" + "\n" +
                        "certgen [trustcert1, trustcert2, ...]\n" +
                        "\tGenerates encoded certificates for use in a DALP file.\n" + "\n" +
                        "Arguments:\n" +
                        "\tip-address-or-hostname = IP Address or hostname of the device to perform the operation on.\n" +

                        "\tcredential-string = A string containing the administrator username, administrator password, and remote installation password--base64 encoded and colon separated. Ex: b64Username:b64Password:b64RemoteInstallPassword\n" +

                        "\tapplication-target = The target application to install. Choices are: Legacy, CommonClient\n" +

                        "\tdevice-id = ID of the device on which the operation is being performed.\n" +

                        "\tsite-service-url = Base URL of the site service responsible for serving content to the device. Ex: https://my-site-service-url:4321/\n" +

                        "\tpull-print-url = URL of the pull print application. Ex: https://pull-print.example/MfpPullPrintApp/ricoh/\n" +

                        "\tworkflow = Workflow to configure for the device. Options: Card, UserPassword, Card_UserPassword\n" +

                        "\ttrustcert = Path to a certificate to tell the device to trust.\n";

        return USAGE;
    }

    public String getAction()
    {
        return _action;
    }
    public String getDeviceId()
    {
        return _deviceId;
    }
    public String getCustomerId()
    {
        return _customerId;
    }
    public String getDeviceUsername()
    {
        return _deviceUsername;
    }
    public String getDevicePassword()
    {
        return _devicePassword;
    }
    public String getRemoteInstallPassword()
    {
        return _remoteInstallPassword;
    }
    public String getIpOrHostname()
    {
        return _ipAddress;
    }
    public ApplicationTarget getAppTarget()
    {
        return _appTarget;
    }
    public String getSiteServiceUrl()
    {
        return _siteServiceUrl;
    }
    public String getPullPrintUrl()
    {
        return _pullPrintUrl;
    }
    public String getWorkflow() { return _workflow; }
    public String getJWTSecret() { return _jwtSecret; }
    public String getNonExistUserLogin() { return _nonExistUserLogin; }
    public List<String> getCertificates()
    {
        return _certificates;
    }

    /**
     * Copies every argument from startingPoint to the end, so a startingPoint at or past the end
     * yields an empty list. It always returns true, so in the callers' && chains the result rests
     * on the credential and target checks.
     */
    private boolean parseCerts(String[] args, int startingPoint)
    {
        _certificates = new ArrayList<String>();

        for (int i = startingPoint; i < args.length; i++)
        {
            _certificates.add(args[i]);
        }

        return true;
    }

    private boolean parseCreds(String creds)
    {
        boolean isValid;
        try
        {
            // split drops trailing empty strings, so a single part such as "dXNlcg==" gives
            // username "user" and both passwords "". Missing parts default to the empty string
            // rather than failing, and the decoded bytes become text in the platform default
            // charset.
            String [] b64creds = creds.split(":");

            _deviceUsername = b64creds.length > 0
                    ? new String(Base64.decodeBase64(b64creds[0].getBytes("utf-8"))) : "";
            _devicePassword = b64creds.length > 1
                    ? new String(Base64.decodeBase64(b64creds[1].getBytes("utf-8"))) : "";
            _remoteInstallPassword = b64creds.length > 2
                    ? new String(Base64.decodeBase64(b64creds[2].getBytes("utf-8"))) : "";

            isValid = true;
        }
        catch(Exception ex)
        {
            isValid = false;
        }
        return isValid;
    }
    /**
     * valueOf needs the exact constant name, case included; an unknown name throws
     * IllegalArgumentException, which is reported here as false rather than propagated.
     */
    private boolean parseAppTarget(String appTarget)
    {
        boolean isValid;
        try
        {
            _appTarget = ApplicationTarget.valueOf(appTarget);
            isValid = true;
        }
        catch (Exception ex)
        {
            isValid = false;
        }
        return isValid;
    }

    private boolean parseInstallApps(String[] args)
    {
        // Echoes each argument with a 1-based position before parsing. Position 3 is the
        // credential string in args[2], and position 9 is args[8], which holds the JWT secret only
        // when the workflow in args[7] is CAC; both are masked.
        int argumentCount = 1;
        for(String str: args) {
            // The credential string and the JWT secret are not echoed.
            boolean isSecret = argumentCount == 3
                    || (argumentCount == 9 && args.length > 7 && args[7].equalsIgnoreCase("CAC"));
            System.out.println ("Command line input :" + argumentCount + ": " + (isSecret ? "****" : str));
            argumentCount++;
        }

        // Needs at least eight arguments: action, host, credentials, target, device id, site URL,
        // pull-print URL and workflow. The workflow decides the tail: CAC reads the JWT secret
        // from args[8] and certificates from index 9, and any other workflow reads
        // nonExistUserLogin from args[8], the customer id from args[9] and certificates from index
        // 10. With exactly eight arguments, or nine for a non-CAC workflow, the index read throws
        // and the constructor records the line as invalid.
        if (args.length > 7)
        {
            _ipAddress = args[1];
            _deviceId = args[4];
            _siteServiceUrl = args[5];
            _pullPrintUrl = args[6];
            _workflow = args[7];

            if (_workflow.equalsIgnoreCase("CAC")) {
                _jwtSecret = args[8];
                _nonExistUserLogin = "";
                _customerId = "";
                return parseCreds(args[2]) && parseAppTarget(args[3]) && parseCerts(args, 9);
            } else {
                _jwtSecret = "";
                _nonExistUserLogin = args[8];
                _customerId = args[9];
                return parseCreds(args[2]) && parseAppTarget(args[3]) && parseCerts(args, 10);
            }
        }
        return false;
    }
    /**
     * Requires exactly three arguments: action, host and credentials. validate-password reuses
     * this shape.
     */
    private boolean parseInstallServlet(String[] args)
    {
        if (args.length == 3)
        {
            _ipAddress = args[1];
            return parseCreds(args[2]);
        }
        return false;
    }
    private boolean parseUninstall(String[] args)
    {
        // Requires exactly four arguments: action, host, credentials and application target. No
        // workflow is read, so getWorkflow stays null for uninstall.
        if (args.length == 4)
        {
            _ipAddress = args[1];
            return parseCreds(args[2]) && parseAppTarget(args[3]);
        }
        return false;
    }

    private boolean ParseCommandLine(String [] args)
    {
        boolean isValid = false;
        // At least two arguments are required for any action, so certgen with no certificate paths
        // is rejected rather than yielding an empty list. Lowercasing means "INSTALL-APPS" selects
        // the same case as "install-apps"; an unknown action stays invalid with the action field
        // still set.
        if (args.length > 1)
        {
            _action = args[0].toLowerCase();
            switch (_action)
            {
                case Actions.INSTALL_SERVLET:
                    isValid = parseInstallServlet (args);
                    break;
                case Actions.UNINSTALL:
                    isValid = parseUninstall (args);
                    break;
                case Actions.INSTALL_APPS:
                    isValid = parseInstallApps(args);
                    break;
                case Actions.CERTGEN:
                    isValid = parseCerts(args, 1);
                    break;
                case Actions.VALIDATE_PASSWORD:
                    isValid = parseInstallServlet(args);
                    break;
                default:
                    isValid = false;
                    break;
            }
        }
        return isValid;
    }

}

/*
 * Two paths share the settings map filled by the constructor. install passes that map unchanged to
 * DeviceManager for each product ID that getApps returns. uninstall first reads the device's
 * installed product IDs and removes only the target's apps found there. getApps gives the two
 * legacy apps for Legacy and the single CommonClient app for any other value, null included.
 */
package mps.client.smartsdk.install;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * Installs or removes the apps of an application target, each installed with the same settings.
 */
public class ApplicationInstaller
{
    // Legacy: the authentication app and the pull-print app.
    private static final String[] LegacyApps = { "1711276100", "1711276101" };
    // CommonClient: one app that does both.
    private static final String[] CommonClientApps = { "1711276102" };

    private final DeviceManager _device;
    /**
     * Insertion order is kept, so the fixed settings come before the trustCert entries; this one
     * map goes to every install call.
     */
    private final Map<String, String> _settings = new LinkedHashMap<String, String>();

    public ApplicationInstaller(DeviceManager device, String deviceId, String customerId, String siteServiceUrl,
                                String pullPrintUrl, String workflow, String jwtSecret, List<String> certFiles,
                                String nonExistUserLogin)
    {
        _device = device;
        _settings.put("deviceId", deviceId);
        _settings.put("customerId", customerId);
        _settings.put("siteServiceUrl", siteServiceUrl);
        _settings.put("pullPrintUrl", pullPrintUrl);
        _settings.put("workflow", workflow);
        _settings.put("jwtSecret", jwtSecret);
        _settings.put("nonExistUserLogin", nonExistUserLogin);
        // One key per certificate, by list index: two files give trustCert.0 and trustCert.1, and
        // an empty list adds none.
        for (int i = 0; i < certFiles.size(); i++)
        {
            _settings.put("trustCert." + i, certFiles.get(i));
        }
    }

    private static String[] getApps(ApplicationTarget target)
    {
        return target == ApplicationTarget.Legacy ? LegacyApps : CommonClientApps;
    }

    public void install(ApplicationTarget target) throws RxopException
    {
        System.out.println("+ApplicationInstaller::install()");
        for (String productId : getApps(target))
        {
            System.out.println("Installing application " + productId);
            // An RxopException ends the loop, so apps already installed for the target stay on the
            // device.
            _device.install(productId, _settings);
        }
        System.out.println("-ApplicationInstaller::install()");
    }

    /**
     * Removes each app of the target that the device lists. One it does not list is reported and
     * passed over.
     */
    public void uninstall(ApplicationTarget target) throws RxopException
    {
        System.out.println("+ApplicationInstaller::uninstall()");
        // The IDs are read once, before any removal, so the checks below use the list as it was
        // when uninstall began.
        List<String> installed = new ArrayList<String>();
        for (RicohJavaDeviceApp app : _device.getInstalledApps())
        {
            installed.add(app.getProductID());
        }
        for (String productId : getApps(target))
        {
            if (installed.contains(productId))
            {
                System.out.println("Uninstalling application " + productId);
                _device.uninstall(productId);
            }
            else
            {
                System.err.println("Application " + productId + " is not installed.");
            }
        }
        System.out.println("-ApplicationInstaller::uninstall()");
    }
}

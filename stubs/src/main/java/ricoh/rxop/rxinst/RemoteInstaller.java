// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxinst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import standin.DeviceStandIn;

/**
 * Installs, lists and removes apps on the stand-in device, whose state is its device file.
 */
public class RemoteInstaller
{
    private final String _host;
    private final String _username;
    private final String _password;

    public RemoteInstaller(String host, String username, String password, String remoteInstallPassword) throws RxopException
    {
        if (!remoteInstallPassword.equals(DeviceStandIn.open(host, username, password).getProperty("remoteInstallPassword")))
        {
            throw new RxopException(StatusCode.AUTHENTICATION_EXCEPTION, "remote install password refused by " + host);
        }
        _host = host;
        _username = username;
        _password = password;
    }

    private Properties device() throws RxopException
    {
        return DeviceStandIn.open(_host, _username, _password);
    }

    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException
    {
        List<RicohJavaDeviceApp> apps = new ArrayList<RicohJavaDeviceApp>();
        for (String productId : DeviceStandIn.apps(device()))
        {
            apps.add(new RicohJavaDeviceApp(productId));
        }
        return apps.toArray(new RicohJavaDeviceApp[0]);
    }

    public boolean isFullNativeDevice() throws RxopException
    {
        return Boolean.parseBoolean(device().getProperty("native"));
    }

    /**
     * Stores the app and its settings. Returns true, reboot needed, when the app was not on the
     * device before.
     */
    public boolean install(String productId, Map<String, String> settings) throws RxopException
    {
        Properties device = device();
        List<String> apps = DeviceStandIn.apps(device);
        boolean rebootNeeded = !apps.contains(productId);
        if (rebootNeeded)
        {
            apps.add(productId);
        }
        device.setProperty("apps", String.join(",", apps));
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            device.setProperty("app." + productId + "." + setting.getKey(), setting.getValue());
        }
        DeviceStandIn.store(_host, device);
        return rebootNeeded;
    }

    public void uninstall(String productId) throws RxopException
    {
        Properties device = device();
        List<String> apps = DeviceStandIn.apps(device);
        if (!apps.remove(productId))
        {
            throw new RxopException(StatusCode.APP_NOT_INSTALLED, productId + " is not installed on " + _host);
        }
        device.setProperty("apps", String.join(",", apps));
        device.keySet().removeIf(key -> key.toString().startsWith("app." + productId + "."));
        DeviceStandIn.store(_host, device);
    }

    public void reboot() throws RxopException
    {
        Properties device = device();
        device.setProperty("reboots", String.valueOf(Integer.parseInt(device.getProperty("reboots", "0")) + 1));
        DeviceStandIn.store(_host, device);
    }
}

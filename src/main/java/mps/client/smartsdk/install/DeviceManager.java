package mps.client.smartsdk.install;

import java.util.Map;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RemoteInstaller;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * One device, opened through the SDK's RemoteInstaller. A wrong address or wrong credentials throw
 * from the constructor.
 */
public class DeviceManager
{
    private final RemoteInstaller _installer;

    public DeviceManager(String ip, String remoteInstallPassword, String username, String password) throws RxopException
    {
        _installer = new RemoteInstaller(ip, username, password, remoteInstallPassword);
    }

    public boolean isFullNativeDevice() throws RxopException
    {
        return _installer.isFullNativeDevice();
    }

    public RicohJavaDeviceApp[] getInstalledApps() throws RxopException
    {
        return _installer.getInstalledApps();
    }

    /**
     * Returns true when the device must be rebooted for the install to take effect.
     */
    public boolean install(String productId, Map<String, String> settings) throws RxopException
    {
        return _installer.install(productId, settings);
    }

    public void uninstall(String productId) throws RxopException
    {
        _installer.uninstall(productId);
    }

    public void reboot() throws RxopException
    {
        _installer.reboot();
    }
}

package mps.client.smartsdk.install;

import java.util.HashMap;

import ricoh.rxop.rxcommon.RxopException;

/**
 * Installs the RXSP servlet, which RxspConfigurator contacts before it changes SP settings.
 */
public class ServletInstaller
{
    private static final String RxspServletProductId = "1711276222";
    private final DeviceManager _device;

    public ServletInstaller(DeviceManager device)
    {
        _device = device;
    }

    /**
     * Returns true when the device must be rebooted for the servlet to start.
     */
    public boolean install() throws RxopException
    {
        System.out.println("+ServletInstaller::install()");
        boolean rebootRequired = _device.install(RxspServletProductId, new HashMap<String, String>());
        System.out.println("-ServletInstaller::install() returning " + rebootRequired);
        return rebootRequired;
    }

    public void reboot() throws RxopException
    {
        System.out.println("+ServletInstaller::reboot()");
        _device.reboot();
        System.out.println("-ServletInstaller::reboot()");
    }
}

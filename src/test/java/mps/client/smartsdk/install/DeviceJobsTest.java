/*
 * Each test gets a device process for "localhost", started before the test and stopped after it.
 * The test drives that device either through the installer's main class in a child process or
 * directly with DeviceManager, RxspConfigurator and ApplicationInstaller in this JVM. Outcomes are
 * read back with InstallerProcess.device(): the comma-separated apps list, app settings under
 * app.<id>.<key>, SP values under sp.<name>, and the reboots count. Several tests expect no apps
 * and no SP values at the start.
 */
package mps.client.smartsdk.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * The jobs that work on a device, against the stand-in device "localhost".
 */
public class DeviceJobsTest
{
    /**
     * Must equal ServletInstaller's product ID; it heads the apps list whenever the servlet is
     * installed first.
     */
    private static final String Servlet = "1711276222";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process _device;

    @Before
    public void startDevice() throws Exception
    {
        _device = InstallerProcess.startDevice();
    }

    @After
    public void stopDevice() throws Exception
    {
        InstallerProcess.stop(_device);
    }

    /**
     * DeviceManager takes the remote-install password before the username and password, the
     * reverse of the order in which startDevice passes them.
     */
    private static DeviceManager openDevice() throws Exception
    {
        return new DeviceManager("localhost", "remote", "admin", "secret");
    }

    @Test
    public void validatePasswordAcceptsTheDevicesCredentialsOnly() throws Exception
    {
        // The exit code must tell refused credentials (InvalidCredentials) apart from a host where
        // no device answers (CouldNotGetDeviceAppInfo).
        assertEquals(ExitCode.Success.getValue(),
                InstallerProcess.installer("validate-password", "localhost", InstallerProcess.Credentials).exitCode());
        // admin / wrong / remote
        assertEquals(ExitCode.InvalidCredentials.getValue(),
                InstallerProcess.installer("validate-password", "localhost", "YWRtaW4=:d3Jvbmc=:cmVtb3Rl").exitCode());
        // no device answers at "nodevice"
        assertEquals(ExitCode.CouldNotGetDeviceAppInfo.getValue(),
                InstallerProcess.installer("validate-password", "nodevice", InstallerProcess.Credentials).exitCode());
    }

    @Test
    public void installServletRebootsOnlyWhenTheServletIsNew() throws Exception
    {
        // Two runs must leave one servlet entry and reboots at 1. The first install adds a new
        // app, which RemoteInstaller reports as needing a reboot; the second finds the app
        // present, so no reboot follows.
        for (int run = 0; run < 2; run++)
        {
            assertEquals(ExitCode.Success.getValue(),
                    InstallerProcess.installer("install-servlet", "localhost", InstallerProcess.Credentials).exitCode());
            Properties device = InstallerProcess.device();
            assertEquals(Servlet, device.getProperty("apps"));
            assertEquals("1", device.getProperty("reboots"));
        }
    }

    @Test
    public void installAppsWritesTheSpValuesThenInstallsTheTargetsApps() throws Exception
    {
        File[] certificate = InstallerProcess.certificate(folder.getRoot());
        String encoded = Base64.encodeBase64String(Files.readAllBytes(certificate[1].toPath()));
        // The servlet goes in first because install-apps must reach it before it writes any SP
        // value.
        InstallerProcess.installer("install-servlet", "localhost", InstallerProcess.Credentials);

        // The PEM file named last must reach each app as trustCert.0, holding the Base64 of its
        // DER bytes, the same text certgen prints.
        InstallerProcess.Result result = InstallerProcess.installer("install-apps", "localhost",
                InstallerProcess.Credentials, "Legacy", "dev-7", "https://site.example:4321/",
                "https://print.example/app/", "Card", "nobody", "cust-42", certificate[0].getPath());
        assertEquals(ExitCode.Success.getValue(), result.exitCode());
        assertTrue(result.output().contains("adding trust for"));

        Properties device = InstallerProcess.device();
        // RemoteInstaller appends new IDs, so the Legacy apps follow the servlet in the order
        // ApplicationInstaller lists them.
        assertEquals(Servlet + ",1711276100,1711276101", device.getProperty("apps"));
        for (String app : new String[] { "1711276100", "1711276101" })
        {
            assertEquals("dev-7", device.getProperty("app." + app + ".deviceId"));
            assertEquals("cust-42", device.getProperty("app." + app + ".customerId"));
            assertEquals("https://site.example:4321/", device.getProperty("app." + app + ".siteServiceUrl"));
            assertEquals("https://print.example/app/", device.getProperty("app." + app + ".pullPrintUrl"));
            assertEquals("nobody", device.getProperty("app." + app + ".nonExistUserLogin"));
            assertEquals(encoded, device.getProperty("app." + app + ".trustCert.0"));
        }
        // SP values are stored as lowercase hex of their bytes, so these strings compare the exact
        // bytes written.
        assertEquals("003c", device.getProperty("sp.AUTO_LOGOUT_TIMER"));
        assertEquals("0801", device.getProperty("sp.USB_DEVICE_LIST__VENDOR_ID0"));
        assertEquals("3bfa", device.getProperty("sp.USB_DEVICE_LIST__PRODUCT_ID1"));
        assertEquals("04", device.getProperty("sp.USER_AUTHENTICATION_MANAGEMENT"));
    }

    @Test
    public void installAppsFailsBeforeAnySpWhenTheServletDoesNotAnswer() throws Exception
    {
        // A native device polls once a second; without the servlet it answers 404.
        InstallerProcess.stop(_device);
        // The extra argument native restarts the device as a native one; no servlet is installed
        // in this test.
        _device = InstallerProcess.startDevice("native");

        InstallerProcess.Result result = InstallerProcess.installer("install-apps", "localhost",
                InstallerProcess.Credentials, "CommonClient", "dev-7", "https://site.example:4321/",
                "https://print.example/app/", "CAC", "jwt-secret");
        assertEquals(ExitCode.InstallAppFailed.getValue(), result.exitCode());
        // The output must name the servlet URL built from the host and the servlet's product ID,
        // and no sp. key may exist afterwards.
        assertTrue(result.output().contains("https://localhost/rws/sop/1711276222/rxspservlet"));
        assertFalse(InstallerProcess.device().stringPropertyNames().stream().anyMatch(key -> key.startsWith("sp.")));
    }

    @Test
    public void uninstallWritesTheSpValuesThenRemovesTheTargetsApps() throws Exception
    {
        InstallerProcess.installer("install-servlet", "localhost", InstallerProcess.Credentials);
        DeviceManager device = openDevice();
        // Installed directly with empty settings, so only the removal goes through the installer's
        // main class.
        device.install("1711276100", new HashMap<String, String>());
        device.install("1711276101", new HashMap<String, String>());

        assertEquals(ExitCode.Success.getValue(),
                InstallerProcess.installer("uninstall", "localhost", InstallerProcess.Credentials, "Legacy").exitCode());
        Properties state = InstallerProcess.device();
        assertEquals(Servlet, state.getProperty("apps"));
        assertEquals("00", state.getProperty("sp.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE"));
        assertEquals("00", state.getProperty("sp.TRACK_PERMISSION"));
        assertEquals("003c", state.getProperty("sp.AUTO_LOGOUT_TIMER"));
    }

    private static RxspConfigurator configurator(DeviceManager device) throws Exception
    {
        // A new CustomTrustManager per configurator, so no certificates recorded elsewhere carry
        // over.
        return new RxspConfigurator(device, "localhost", "admin", "secret", new CustomTrustManager());
    }

    @Test
    public void installSpLeavesAccessUsbAndAuthenticationAloneForCac() throws Exception
    {
        // true is the install path; with workflow cac, the access, USB and authentication SPs must
        // stay unwritten while track permission and the logout timer are still set.
        configurator(openDevice()).updateSPConfiguration(true, "cac", new RicohJavaDeviceApp[0]);

        Properties state = InstallerProcess.device();
        assertNull(state.getProperty("sp.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE"));
        assertNull(state.getProperty("sp.USB_DEVICE_LIST__VENDOR_ID0"));
        assertNull(state.getProperty("sp.USER_AUTHENTICATION_MANAGEMENT"));
        assertEquals("01", state.getProperty("sp.TRACK_PERMISSION"));
        assertEquals("003c", state.getProperty("sp.AUTO_LOGOUT_TIMER"));
    }

    @Test
    public void spUpdateFailsWithTheDevicesErrorOnceEverySpLoginIsRefused() throws Exception
    {
        // Ten refused logins, 30 s apart
        RxspConfigurator configurator = new RxspConfigurator(openDevice(), "localhost", "admin", "wrong",
                new CustomTrustManager());
        // The RxopException of the last refused login must be the IOException's cause, and no SP
        // may have been written.
        IOException thrown = assertThrows(IOException.class,
                () -> configurator.updateSPConfiguration(true, "Card", new RicohJavaDeviceApp[0]));
        assertTrue(thrown.getCause() instanceof RxopException);
        assertFalse(InstallerProcess.device().stringPropertyNames().stream().anyMatch(key -> key.startsWith("sp.")));
    }

    @Test
    public void uninstallSpKeepsAccessAndAuthenticationWhileTheCacAppIsInstalled() throws Exception
    {
        DeviceManager device = openDevice();
        RxspConfigurator configurator = configurator(device);
        configurator.updateSPConfiguration(true, "Card", new RicohJavaDeviceApp[0]);
        // 1711276067 is installed only after the first update, so only the uninstall-side update
        // sees it.
        device.install("1711276067", new HashMap<String, String>());

        // false with a null workflow is the uninstall path. Because the passed app list holds
        // 1711276067, access control and authentication stay at 01 and 04, while track permission
        // still resets to 00.
        configurator.updateSPConfiguration(false, null, device.getInstalledApps());
        Properties state = InstallerProcess.device();
        assertEquals("01", state.getProperty("sp.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE"));
        assertEquals("01", state.getProperty("sp.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING"));
        assertEquals("04", state.getProperty("sp.USER_AUTHENTICATION_MANAGEMENT"));
        assertEquals("00", state.getProperty("sp.TRACK_PERMISSION"));
    }

    @Test
    public void commonClientIsOneAppAndUninstallPassesOverAppsNotListed() throws Exception
    {
        DeviceManager device = openDevice();
        new ApplicationInstaller(device, "dev-7", "", "https://site.example:4321/", "https://print.example/app/",
                "CAC", "jwt-secret", new ArrayList<String>(), "").install(ApplicationTarget.CommonClient);
        assertEquals("1711276102", InstallerProcess.device().getProperty("apps"));
        assertEquals("jwt-secret", InstallerProcess.device().getProperty("app.1711276102.jwtSecret"));

        ApplicationInstaller remover = new ApplicationInstaller(device, "", "", "", "", "", "",
                new ArrayList<String>(), "");
        // Neither Legacy app is listed, so this must pass over both without throwing and leave
        // 1711276102 in place.
        remover.uninstall(ApplicationTarget.Legacy);
        assertEquals("1711276102", InstallerProcess.device().getProperty("apps"));
        remover.uninstall(ApplicationTarget.CommonClient);
        // Removing the last app leaves apps as an empty string, not a missing key.
        assertEquals("", InstallerProcess.device().getProperty("apps"));
    }
}

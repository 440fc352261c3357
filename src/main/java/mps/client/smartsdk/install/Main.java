/*
 * Runs one installer action per process: it builds a CommandLine, prints usage and exits if it is
 * invalid, then dispatches on the action and passes the ExitCode value each handler returns to
 * System.exit. The install and uninstall paths connect a DeviceManager with the decoded
 * credentials, wake RxSP through RxspConfigurator, change its SP configuration and wait a minute
 * before the ApplicationInstaller step. Some device errors during uninstall end the process
 * directly with System.exit instead of returning a code. Validate-password only checks whether the
 * credentials can list installed apps.
 */
package mps.client.smartsdk.install;

import java.io.IOException;
import java.util.ArrayList;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;

/**
 * The main execution entry point for the installer application.  Accepts command line arguments/parameters, parses
 * them, and takes the appropriate action on them.
 */
public class Main
{
    /**
     * Static holder for the apps listed by validatePassword, the only method that assigns it; it
     * starts as an empty array.
     */
    private static RicohJavaDeviceApp[] _installedApps = new RicohJavaDeviceApp[0];
    public static void main(String[] args)
    {

        System.out.println( "java main() start: " + System.currentTimeMillis() );
        // Set up and parse the command line arguments.
        CommandLine commandLine = new CommandLine(args);
        // System.exit ends the JVM here, so the code below never sees an invalid CommandLine.
        if (!commandLine.IsValid())
        {
            System.out.println(commandLine.getUsageString());
            System.exit(ExitCode.InvalidArguments.getValue());
        }

        // Default exit code; it survives only if an exception escapes before a handler returns,
        // and the catch below sets the same value.
        int statusCode = ExitCode.UnknownErrorOccurred.getValue();

        try {
            // Built before dispatch for every action, including certgen and validate-password, so
            // a failure in its constructor lands in the catch and exits with UnknownErrorOccurred.
            AppTrustManager trustManager = new AppTrustManager();

           System.out.println("commandLine.getAction():" +commandLine.getAction());

            switch (commandLine.getAction()) {
                // certgen's status comes straight from CertManager rather than from an ExitCode
                // chosen here.
                case Actions.CERTGEN:
                    CertManager certGen = new CertManager(commandLine.getCertificates());
                    statusCode = certGen.generateTrustCertData();
                    break;

                case Actions.INSTALL_SERVLET:
                    statusCode = installServlet(commandLine, trustManager);
                    break;

                case Actions.INSTALL_APPS:
                    statusCode = installApplication(commandLine, trustManager);
                    break;

                case Actions.UNINSTALL:
                    statusCode = uninstallApplication(commandLine, trustManager);
                    break;

                case Actions.VALIDATE_PASSWORD:
                    statusCode = validatePassword(commandLine);
                    break;

                default:
                    System.err.println ("Invalid action specified. Failing installation.");
                    statusCode = ExitCode.InvalidArguments.getValue();
                    break;
            }
        }
        catch (Exception ex) {
            statusCode = ExitCode.UnknownErrorOccurred.getValue();
        }

       System.exit(statusCode);

    }

    // Installs the servlet on the device and reboots it if the install requires that.
    private static int installServlet(CommandLine commandLine, AppTrustManager trustManager) {
        try
        {
            DeviceManager device = new DeviceManager(commandLine.getIpOrHostname(),
                    commandLine.getRemoteInstallPassword(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword());

            ServletInstaller servletInstaller = new ServletInstaller(device);
            boolean rebootRequired = servletInstaller.install();
            // The reboot happens only when install reports it is needed; an exception from either
            // call returns UnknownErrorOccurred.
            if (rebootRequired) {
                servletInstaller.reboot();
            }
        } catch (Exception exception) {
            System.err.println("An error occurred while installing the servlet.  Failing installation.");
            exception.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }

        return ExitCode.Success.getValue();
    }

    private static int installApplication(CommandLine commandLine, AppTrustManager trustManager) {
        try {
            DeviceManager device = new DeviceManager(commandLine.getIpOrHostname(),
                    commandLine.getRemoteInstallPassword(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword());

            RxspConfigurator spConfigurator = new RxspConfigurator(device,
                    commandLine.getIpOrHostname(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword(),
                    trustManager.getTrustManager());


            // Make sure rxsp is awake and running
            if (!spConfigurator.ensureRxspIsAwake())
                return ExitCode.InstallAppFailed.getValue();

            // No installed apps are passed when installing
            RicohJavaDeviceApp[] installedApps = new RicohJavaDeviceApp[0];

            // If RxSP could not be woken, InstallAppFailed was returned above before any device
            // change. Here the SP settings are updated with isInstall true and an empty app list,
            // and handleSpSettings waits 60 seconds before the certificates are loaded and the
            // apps installed.
            handleSpSettings(spConfigurator,
                        true,
                        commandLine.getWorkflow(),
                        installedApps);

            // CertManager receives the paths collected by parseCerts, which start after the
            // workflow's fixed arguments.
            CertManager certGen = new CertManager(commandLine.getCertificates());
            ApplicationInstaller installer = new ApplicationInstaller(device,
                    commandLine.getDeviceId(),
                    commandLine.getCustomerId(),
                    commandLine.getSiteServiceUrl(),
                    commandLine.getPullPrintUrl(),
                    commandLine.getWorkflow(),
                    commandLine.getJWTSecret(),
                    certGen.getCertFiles(),
                    commandLine.getNonExistUserLogin());

            installer.install(commandLine.getAppTarget());

        }
        catch (Exception e) {
            System.err.println("An error occurred while installing the application.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }
        return ExitCode.Success.getValue();
    }

    private static int uninstallApplication(CommandLine commandLine, AppTrustManager trustManager) {

        DeviceManager device;
        try {
            // Device creation failure is the only early return here; after it, SP errors are
            // logged and skipped so the uninstall still runs.
            device = new DeviceManager(commandLine.getIpOrHostname(),
                    commandLine.getRemoteInstallPassword(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword());

        }
        catch (Exception e) {
            System.err.println("An error occurred while creating device.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }

        try {
            RxspConfigurator spConfigurator = new RxspConfigurator(device,
                    commandLine.getIpOrHostname(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword(),
                    trustManager.getTrustManager());

            // First, try to unconfigure the necessary RxSP settings before uninstalling the application.
            // Note that this just tries to unconfigure and doesn't fail if there's an error.
            // Let the application uninstall regardless.

            // Make sure rxsp is awake and running
            if (spConfigurator.ensureRxspIsAwake())
            {
                RicohJavaDeviceApp[] installedApps = new RicohJavaDeviceApp[0];
                try
                {
                    // Unlike other SP errors, an RxopException here ends the process with
                    // System.exit: InvalidCredentials for an authentication failure and
                    // CouldNotGetDeviceAppInfo otherwise, so the uninstall below never runs in
                    // that case.
                    installedApps = device.getInstalledApps();
                }
                catch(RxopException rxe)
                {
                    if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                        System.err.println("Device credentials were invalid.");
                        System.exit(ExitCode.InvalidCredentials.getValue());
                    }
                    System.err.println("Error getting device info.");
                    rxe.printStackTrace();
                    System.exit(ExitCode.CouldNotGetDeviceAppInfo.getValue());
                }
                // The workflow passed here is null for uninstall, since CommandLine reads it only
                // for install-apps.
                handleSpSettings(spConfigurator,
                        false,
                        commandLine.getWorkflow(),
                        installedApps);
            }
        }
        catch(Exception e) {
            System.err.println("Error encountered in unconfiguring SP modes.  Uninstallation will continue.");
            e.printStackTrace();
            // continue anyway.
        }

        try {
            // Uninstall only needs the device, so the install-only values are empty strings and an
            // empty certificate list.
            ApplicationInstaller installer = new ApplicationInstaller(device,
                    "", "", "", "", "",
                    "",
                    new ArrayList<String>(),
                    "");

            installer.uninstall(commandLine.getAppTarget());
        }
        catch (Exception e) {
            System.err.println("An error occurred while uninstalling the application.  Failing installation.");
            e.printStackTrace();
            return ExitCode.UnknownErrorOccurred.getValue();
        }
        return ExitCode.Success.getValue();
    }


    /**
     * Applies or removes the SP configuration, then blocks the thread for 60000 ms (one minute)
     * before returning. If updateSPConfiguration throws, the exception propagates and no wait
     * happens; an interrupt during the sleep is logged and the caller continues.
     */
    private static void handleSpSettings(RxspConfigurator spConfigurator, boolean isInstall, String workflow,
                                         RicohJavaDeviceApp[] installedApps)
            throws IOException, RxopException
    {
        spConfigurator.updateSPConfiguration(isInstall, workflow, installedApps);
        try
        {
            Thread.sleep(60000);
        }
        catch (InterruptedException intex)
        {
            System.err.println("Interrupt when sleeping after setting SP modes. Will attempt to continue install");
            intex.printStackTrace();
        }
    }

    /**
     * Checks the credentials by listing installed apps. Only an authentication failure returns
     * InvalidCredentials; any other device error returns CouldNotGetDeviceAppInfo. Unchecked
     * exceptions reach main, which exits with UnknownErrorOccurred.
     */
    private static int validatePassword(CommandLine commandLine) {
        try
        {
            DeviceManager device = new DeviceManager(commandLine.getIpOrHostname(),
                    commandLine.getRemoteInstallPassword(),
                    commandLine.getDeviceUsername(),
                    commandLine.getDevicePassword());

            // The assignment happens only when listing succeeds; any RxopException goes to the
            // catch and leaves the field as it was.
            _installedApps = device.getInstalledApps();
        }
        catch(RxopException rxe)
        {
            if (rxe.getStatusCode() == StatusCode.AUTHENTICATION_EXCEPTION) {
                System.err.println("Device credentials are invalid.");
                return ExitCode.InvalidCredentials.getValue();
            }
            System.err.println("Error getting device info.");
            rxe.printStackTrace();
            return ExitCode.CouldNotGetDeviceAppInfo.getValue();
        }
        return ExitCode.Success.getValue();
    }
}

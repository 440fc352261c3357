/*
 * Runs the installer's Main and standin.DeviceStandIn as child JVMs. Their class path holds the
 * code sources of Main and of commons-codec, and rxop.devices points to one shared directory. The
 * static block sets the same property in this JVM, so device() reads the files the child processes
 * write. Tests start a device, run installer commands, read the state back, then stop the device.
 */
package mps.client.smartsdk.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

import standin.DeviceStandIn;

/**
 * Runs the installer and the stand-in device as their own processes, the way a user runs them.
 */
class InstallerProcess
{
    // admin / secret / remote
    static final String Credentials = "YWRtaW4=:c2VjcmV0:cmVtb3Rl";
    static final String Devices = new File("target/rxop-devices").getAbsolutePath();

    record Result(int exitCode, String output) { }

    static
    {
        System.setProperty("rxop.devices", Devices);
    }

    private static ProcessBuilder java(String mainClass, String... args) throws Exception
    {
        String classPath = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator
                + new File(Base64.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Drxop.devices=" + Devices, "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, so Result.output holds both streams.
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    static Result installer(String... args) throws Exception
    {
        Process process = java("mps.client.smartsdk.install.Main", args).start();
        // Output is read to its end before waitFor, since a child blocked on a full pipe would
        // never exit; the bytes decode with the platform charset.
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    /**
     * Starts the device "localhost" with the credentials above and returns once it serves.
     */
    static Process startDevice(String... nativeFlag) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList("localhost", "admin", "secret", "remote"));
        args.addAll(Arrays.asList(nativeFlag));
        Process process = java("standin.DeviceStandIn", args.toArray(new String[0])).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Earlier lines are echoed here. If the process ends before the ready line, readLine
        // returns null and startsWith throws NullPointerException. Output after that line is left
        // unread.
        for (String line = reader.readLine(); !line.startsWith("Device localhost serving"); line = reader.readLine())
        {
            System.out.println(line);
        }
        return process;
    }

    static void stop(Process process) throws InterruptedException
    {
        // Waiting after destroy ensures the process has ended before another device starts.
        process.destroy();
        process.waitFor();
    }

    static Properties device() throws Exception
    {
        return DeviceStandIn.load("localhost");
    }

    /**
     * A new self-signed certificate, written as PEM and as DER: { pem, der }.
     */
    static File[] certificate(File dir) throws Exception
    {
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String keystore = new File(dir, "ks.p12").getPath();
        File pem = new File(dir, "a.pem");
        File der = new File(dir, "b.der");
        // Three keytool runs on one keystore: create an RSA key pair with a self-signed
        // certificate, then export it as PEM (-rfc) and as DER.
        for (String[] command : new String[][] {
                { keytool, "-genkeypair", "-alias", "a", "-keyalg", "RSA", "-dname", "CN=a", "-storetype", "PKCS12" },
                { keytool, "-exportcert", "-alias", "a", "-rfc", "-file", pem.getPath() },
                { keytool, "-exportcert", "-alias", "a", "-file", der.getPath() } })
        {
            List<String> args = new ArrayList<String>(Arrays.asList(command));
            args.addAll(Arrays.asList("-keystore", keystore, "-storepass", "changeit"));
            // A nonzero exit from any step stops the remaining steps and throws.
            if (new ProcessBuilder(args).inheritIO().start().waitFor() != 0)
            {
                throw new IllegalStateException("keytool failed");
            }
        }
        return new File[] { pem, der };
    }
}

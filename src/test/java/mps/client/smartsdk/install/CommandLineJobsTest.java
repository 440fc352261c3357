/*
 * Runs the installer as a child process for the commands that need no device, then checks the exit
 * code and output. Rejected command lines must give InvalidArguments with the usage text. certgen
 * must print a PEM file and a DER file of one certificate identically.
 */
package mps.client.smartsdk.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that need no device: usage and certgen.
 */
public class CommandLineJobsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rejectedCommandLinesPrintUsage() throws Exception
    {
        // An empty line, install-servlet with only a host, and uninstall with the lowercase target
        // legacy must all be rejected; the last shows that target names are matched with case.
        String[][] commandLines = {
                {},
                { "install-servlet", "localhost" },
                { "uninstall", "localhost", InstallerProcess.Credentials, "legacy" } };
        for (String[] commandLine : commandLines)
        {
            InstallerProcess.Result result = InstallerProcess.installer(commandLine);
            assertEquals(ExitCode.InvalidArguments.getValue(), result.exitCode());
            assertTrue(result.output().contains("Usage: java -jar smartsdk-installer.jar <command>"));
        }
    }

    @Test
    public void certgenPrintsEachCertificateEncodedAndRejectsOtherFiles() throws Exception
    {
        File[] certificate = InstallerProcess.certificate(folder.getRoot());
        String encoded = Base64.encodeBase64String(Files.readAllBytes(certificate[1].toPath()));

        InstallerProcess.Result result = InstallerProcess.installer("certgen",
                certificate[0].getPath(), certificate[1].getPath());
        assertEquals(ExitCode.Success.getValue(), result.exitCode());
        // Both files hold one certificate, so the same encoding must appear on two consecutive
        // lines.
        assertTrue(result.output().contains("\n" + encoded + "\n" + encoded + "\n"));

        File notACertificate = folder.newFile("notes.txt");
        Files.writeString(notACertificate.toPath(), "not a certificate");
        result = InstallerProcess.installer("certgen", certificate[0].getPath(), notACertificate.getPath());
        assertEquals(ExitCode.InvalidArguments.getValue(), result.exitCode());
        // One unreadable file fails the run before anything is printed, so even the valid first
        // file's encoding is absent.
        assertFalse(result.output().contains(encoded));
    }
}

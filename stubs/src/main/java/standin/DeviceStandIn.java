// Stand-in for the printer (stubs/): not a device, a plain replacement that lets the installer run.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;

/**
 * The device: its state is the properties file {@code <rxop.devices>/<host>.properties}, which
 * the stand-in SDK reads and writes; no file means the device is not reachable. Started as
 * {@code DeviceStandIn <host> <username> <password> <remote-install-password> [native]}, it writes
 * a fresh device file and serves the RXSP servlet over HTTPS until stopped.
 */
public class DeviceStandIn
{
    private static final String RxspServletProductId = "1711276222";

    public static void main(String[] args) throws Exception
    {
        String host = args[0];
        boolean isNative = args.length > 4 && args[4].equals("native");
        Properties device = new Properties();
        device.setProperty("username", args[1]);
        device.setProperty("password", args[2]);
        device.setProperty("remoteInstallPassword", args[3]);
        device.setProperty("native", String.valueOf(isNative));
        device.setProperty("reboots", "0");
        device.setProperty("apps", "");
        save(host, device);

        // A self-signed key, made fresh at every start; it does not name the device's address.
        char[] storePassword = "changeit".toCharArray();
        File keystore = File.createTempFile("device", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "device", "-keyalg", "RSA", "-dname", "CN=Device Stand-In", "-validity", "365",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        if (keytool.waitFor() != 0)
        {
            throw new IllegalStateException("keytool could not make the device's key");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // The servlet answers only while it is installed: 200 on a device that is not native,
        // 500 on a native one.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, isNative ? 443 : 51443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(isNative ? "/rws/sop/" + RxspServletProductId + "/rxspservlet" : "/rxsp", exchange -> {
            boolean installed = apps(load(host)).contains(RxspServletProductId);
            exchange.sendResponseHeaders(installed ? (isNative ? 500 : 200) : 404, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Device " + host + " serving on port " + server.getAddress().getPort());
    }

    private static File file(String host)
    {
        String dir = System.getProperty("rxop.devices", System.getProperty("java.io.tmpdir") + "/rxop-devices");
        return new File(dir, host + ".properties");
    }

    public static Properties load(String host) throws IOException
    {
        Properties device = new Properties();
        try (InputStream in = new FileInputStream(file(host)))
        {
            device.load(in);
        }
        return device;
    }

    private static void save(String host, Properties device) throws IOException
    {
        file(host).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file(host)))
        {
            device.store(out, "stand-in device " + host);
        }
    }

    /**
     * The device's state, once the username and password are checked.
     */
    public static Properties open(String host, String username, String password) throws RxopException
    {
        Properties device;
        try
        {
            device = load(host);
        }
        catch (IOException ex)
        {
            throw new RxopException(StatusCode.CONNECTION_EXCEPTION, "cannot reach " + host);
        }
        if (!username.equals(device.getProperty("username")) || !password.equals(device.getProperty("password")))
        {
            throw new RxopException(StatusCode.AUTHENTICATION_EXCEPTION, "credentials refused by " + host);
        }
        return device;
    }

    public static void store(String host, Properties device) throws RxopException
    {
        try
        {
            save(host, device);
        }
        catch (IOException ex)
        {
            throw new RxopException(StatusCode.CONNECTION_EXCEPTION, "cannot reach " + host);
        }
    }

    /**
     * The installed product ids, in the order they were installed.
     */
    public static List<String> apps(Properties device)
    {
        List<String> apps = new ArrayList<String>(Arrays.asList(device.getProperty("apps", "").split(",")));
        apps.remove("");
        return apps;
    }
}

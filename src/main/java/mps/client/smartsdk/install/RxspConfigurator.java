/*
 * Writes service-program settings on a multifunction device through its rxsp interface, for app
 * installation and removal. The constructor stores the device address, credentials and trust
 * manager, and loads the ACL text once. ensureRxspIsAwake polls the device's servlet over HTTPS
 * until it answers with the expected status. updateSPConfiguration then builds a temporary trust
 * store from the trust manager's certificates, connects an SPManager with retries, reads a fixed
 * list of service programs, and writes back the values chosen by installSP or uninstallSP. Each
 * chosen value passes through SetServiceProgramValue, which records only programs present in the
 * data that was read.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxinst.RicohJavaDeviceApp;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

public class RxspConfigurator {
    /**
     * Appended directly after the IP for devices where isFullNativeDevice returns true.
     */
    private final String NativeRxspEndpoint = "/rws/sop/1711276222/rxspservlet";
    private final String NonNativeRxspEndpoint = ":51443/rxsp";
    private final String _ipAddress;
    /**
     * Passed unchanged to both getSPData and setSPData, so reads and writes use the same ACL.
     */
    private final String _spAcl;
    /**
     * Supplies the certificates that initRxspTrust copies into the temporary keystore.
     */
    private final CustomTrustManager _trustManager;
    private final String _username;
    private final String _password;
    /**
     * Queried on every polling attempt to choose between the two endpoints.
     */
    private DeviceManager _device;
    
    
    /**
     * The IOException can only come from AclManager loading the ACL contents, because the other
     * statements are plain assignments.
     */
    public RxspConfigurator(DeviceManager device, String ip, String username, String password, CustomTrustManager trustManager) throws IOException {
        _device = device;
        _ipAddress = ip;
        _trustManager = trustManager;
        _username = username;
        _password = password;
        _spAcl = new AclManager().getAclContents();
    }
    /**
     * Makes at most 11 attempts, since retryCount runs from 0 to 10 inclusive, and returns false
     * if none succeeds. The counting and waiting sit in the finally block, so an attempt that
     * throws still uses up a try and a pause. Native devices wait 1 s between tries and non-native
     * ones 10 s, so the worst case for a non-native device is about 110 s of sleeping plus
     * connection time.
     */
    public boolean ensureRxspIsAwake() {
        System.out.println("+RxspConfigurator::ensureRxspIsAwake()");
        boolean rxspServletAwake = false;
        int maxRxspRetry = 10;
        int retryCount = 0;
        boolean isNativeDevice = false;
        while (!rxspServletAwake && (retryCount <= maxRxspRetry)) {
            System.out.println("Attempting to contact servlet (retryCount = " + retryCount + ")");
            // Stays 0 when the connection fails, which fails both the native and the non-native
            // test.
            int responseCode = 0;

            HttpURLConnection huc = null;
            try{
                // If this call throws, isNativeDevice keeps its value from the previous attempt
                // (false on the first one), so the finally block applies the non-native rule and
                // the 10 s wait.
                isNativeDevice = _device.isFullNativeDevice();
                String rxspUrl = "https://" + _ipAddress + (isNativeDevice ? NativeRxspEndpoint : NonNativeRxspEndpoint);
                System.out.println("Attempting to contact " + rxspUrl);
                URL url = new URL(rxspUrl);
                huc = (HttpURLConnection)url.openConnection();
                // Getting the response code opens the connection and performs the TLS handshake,
                // using whatever JVM trust settings are in effect at that moment.
                responseCode = huc.getResponseCode();
                // The message is read and discarded; only the status code decides the outcome.
                huc.getResponseMessage();
            }
            catch(RxopException rxex){
                System.err.println("Error contacting device. will continue...");
                rxex.printStackTrace();
            }
            catch(MalformedURLException muex){
                Logger.getLogger(RxspConfigurator.class.getName()).log(Level.SEVERE, "ensureRxspIsAwake", muex);
            }
            catch(IOException iex){
                iex.printStackTrace();
            }
            finally{
                if(huc != null){
                    huc.disconnect();
                }
                if(isNativeDevice){
                    // a native servlet counts as awake once it answers with a server error code
                    if(responseCode >= 500){
                        System.out.println("rxsp servlet awake (returned >=500)");
                        rxspServletAwake = true;
                    }
                    else
                    {
                        System.err.println("rxsp servlet responded with code:" 
                            + responseCode 
                            + ".  RXSP servlet not awake."
                        );
                    }
                    // The count goes up whatever the outcome, and the pause below still runs once
                    // after a success before the loop ends.
                    retryCount++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException intex) {
                        Logger.getLogger(RxspConfigurator.class.getName()).log(Level.WARNING, "ensureRxspIsAwake", intex);
                    }
                }
                else{
                    // Unlike the native branch, only an exact 200 counts here; for example, 404 or
                    // 503 leads to another attempt.
                    if(responseCode == 200){
                        System.out.println("rxsp servlet awake (returned 200)");
                        rxspServletAwake = true;
                    }
                    else
                    {
                        System.err.println("rxsp servlet responded with code:" 
                            + responseCode 
                            + ".  RXSP servlet not awake."
                        );
                    }
                    retryCount++;
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException intex) {
                        Logger.getLogger(RxspConfigurator.class.getName()).log(Level.WARNING, "ensureRxspIsAwake", intex);
                    }
                }
            }
        }
        System.out.println("-RxspConfigurator::ensureRxspIsAwake() returning " + rxspServletAwake);
        return rxspServletAwake;
    }
    
    /**
     * Builds a keystore holding every certificate from the trust manager and makes it the JVM-wide
     * trust store through system properties. File.createTempFile needs a prefix of at least three
     * characters, which a dotted IP address satisfies.
     */
    private void initRxspTrust() throws IOException{
        System.out.println("+RxspConfigurator::initRxspTrust()");
        // importing the certs for this rxsp...
        File keystoreFile = File.createTempFile(_ipAddress, "jks");

        Map<String, X509Certificate> certMap = _trustManager.getCertMap();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // The same password protects the stored file and is set as the trust store password
            // below, so the two must stay equal.
            char[] password = "changeit".toCharArray();
            // Loading from a null stream creates an empty keystore rather than reading one.
            ks.load(null, password);

            // Each map key becomes the certificate's alias, so every key yields exactly one entry.
            for (String hash : certMap.keySet()) {
                System.out.println("adding trust for " + hash + certMap.get(hash).getSubjectX500Principal().getName());
                ks.setCertificateEntry(hash, certMap.get(hash));
            }
            // Save keystore to our new file
            FileOutputStream fos = new FileOutputStream(keystoreFile);
            ks.store(fos, password);
            fos.close(); 
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (CertificateException ex) {
            ex.printStackTrace();
        }
        // JSSE reads these properties when the default SSL context is first built, so the point at
        // which this runs relative to earlier HTTPS use in the same JVM matters.
        System.setProperty("javax.net.ssl.trustStore", keystoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.out.println("-RxspConfigurator::initRxspTrust()    keystore set (" + keystoreFile.getName()+ ")");
    }
    /**
     * Steps run in this order: HTTPS mode, trust store, SPManager creation, read, compute, write.
     * If every creation attempt fails, it throws an IOException that wraps the last error.
     */
    public void updateSPConfiguration(boolean forInstallation, String workflow, RicohJavaDeviceApp[] installedApps) throws IOException, RxopException{
        System.out.println("+RxspConfigurator::updateSPConfiguration()");
        SPManager.setUseHttps(true);
        SPManager spManager = null;
        Exception reportEx = null;
        initRxspTrust();
        
        int retry = 0;
        // Up to 10 tries 30 s apart, which is about five minutes of waiting before giving up.
        while ((retry < 10)) {
             try {
                 System.out.println("creating SPManager (retry=" + retry + ")");
                 spManager = SPManager.create(_ipAddress, _username, _password);
                 break;
             } catch (Exception ex) {
                 try {
                     System.out.println("Error: " + ex.getMessage());
                     reportEx = ex;
                     Thread.sleep(30000);
                     retry++;
                 } catch (InterruptedException ex1) {
                     Logger.getLogger(RxspConfigurator.class.getName()).log(Level.SEVERE, null, ex1);
                 }
             }
        }
        // reportEx is set on every failed attempt, so this condition holds only when no attempt
        // succeeded.
        if(spManager == null && reportEx != null){
            reportEx.printStackTrace();
            throw new IOException("Could not create SPManager for " + _ipAddress, reportEx);
        }
                
        // Every program that installSP or uninstallSP changes must be in this list; otherwise it
        // is missing from currentValues and SetServiceProgramValue reports it as not found.
        List spList = new ArrayList();
        spList.add(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE);
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING);
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING);
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING);
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING);
        spList.add(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT);
        spList.add(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING);
        spList.add(ServiceProgram.TRACK_PERMISSION);
        spList.add(ServiceProgram.STOP_PRINT_SETTING);
        spList.add(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK);
        spList.add(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL);

        spList.add(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED);
        spList.add(ServiceProgram.PANEL_OFF_TIMER);
        spList.add(ServiceProgram.AUTO_LOGOUT_TIMER);
        spList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0);
        spList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0);
        spList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1);
        spList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1);
        spList.add(ServiceProgram.SYSTEM_AUTO_RESET_SETTING);
        spList.add(ServiceProgram.SYSTEM_AUTO_RESET_TIMER);
        
        // These values are modified in place and are the source of the byte arrays that are
        // written back.
        List<SPValue> currentValues = spManager.getSPData(_spAcl, spList);
        Hashtable newSpValues = new Hashtable();

        if(forInstallation){
            newSpValues = installSP(currentValues, workflow);
        }
        else{
            // On this path the installed apps, not the workflow, decide which settings are
            // reverted.
            newSpValues = uninstallSP(currentValues, installedApps);
        }
        
        // Only the entries placed in the map are sent. Programs that were read but not changed,
        // such as PANEL_OFF_TIMER, are not written back.
        spManager.setSPData(_spAcl, newSpValues);
        System.out.println("-RxspConfigurator::updateSPConfiguration()");
   }
    
    /**
     * Searches currentValues for the first entry whose program equals serviceProgram. It applies
     * stringValue to that entry and stores its byte form under the program key. If setValue
     * rejects the string, an error is printed, nothing is stored, and the "after" log still
     * prints. A second call for the same program replaces the earlier entry in the map.
     */
    private static void SetServiceProgramValue(ServiceProgram serviceProgram, String stringValue,
        List<SPValue> currentValues,
        Hashtable<ServiceProgram,ByteArray> newSpValues){
        
        SPValue value = null;
        for (int i = 0; i < currentValues.size(); ++i) {
            if (currentValues.get(i).getServiceProgram().equals(serviceProgram)) {
                    value = currentValues.get(i);
                    break;
            }
        }
        if (value != null) {
            String msg = "SP (before): " + serviceProgram.getName() + " -> ";
            msg += value.toString();
            msg += ":";
            msg += value.toDisplayString(); 
            System.out.println(msg);
            try{
                value.setValue(stringValue);
                // The entry's byte-array form is what setSPData receives.
                newSpValues.put(serviceProgram, value.getByteArray());
            }
            catch(IllegalArgumentException ex){
                System.err.println("An error occurred while setting " +
                    serviceProgram.getName() +
                    " to "+ 
                    value.toString() + 
                    ":" + 
                    value.toDisplayString()
                );
            }
            String msg2 = "SP  (after): " + serviceProgram.getName() + " -> ";
            msg2 += value.toString();
            msg2 += ":";
            msg2 += value.toDisplayString(); 
            System.out.println(msg2);
        } 
        else 
        {
            System.err.println("ServiceProgram " + serviceProgram.getName() + " not found.");
        }
    }
    /**
     * Builds the map of install-time values. The workflow is compared with "CAC" ignoring case,
     * and a null workflow throws NullPointerException.
     */
    private static Hashtable installSP(List<SPValue> currentValues, String workflow) { 
        System.out.println("+RxspConfigurator::installSP()");
        Hashtable<ServiceProgram,ByteArray> newSpValues = new Hashtable<ServiceProgram,ByteArray>(); 
        // For any workflow other than "CAC", this sets seven extra programs, including the two USB
        // vendor and product pairs.
        if(!workflow.equalsIgnoreCase("CAC")){
            SetServiceProgramValue(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, "1", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0, "0801", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0, "0001", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1, "0c27", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1, "3bfa", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING, "1", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT, "4", currentValues, newSpValues);
        }
        System.out.println("Setting remaining values");
        // These six run for every workflow.
        SetServiceProgramValue(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING, "1", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.TRACK_PERMISSION, "1", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK, "1", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL, "1", currentValues, newSpValues);
        
        SetServiceProgramValue(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_LOGOUT_TIMER, "60", currentValues, newSpValues);

        System.out.println("-RxspConfigurator::installSP()");
        return newSpValues;
    }
    /**
     * Builds the map of uninstall-time values. Most settings are reset to "0", but
     * AUTO_LOGOUT_TIMER is set to "60", the same value as at install. The USB device entries are
     * left unchanged.
     */
    private static Hashtable uninstallSP(List<SPValue> currentValues, RicohJavaDeviceApp[] installedApps) {  
        System.out.println("+RxspConfigurator::uninstallSP()");
        Hashtable<ServiceProgram,ByteArray> newSpValues = new Hashtable<ServiceProgram,ByteArray>();
        Boolean cacApp = false;
        // Checks every app; a single matching product ID is enough to keep the three settings
        // below untouched.
        for(RicohJavaDeviceApp app : installedApps){
            if(app.getProductID().equals("1711276067")){
                cacApp = true;
            }
        }
        if(!cacApp){
            SetServiceProgramValue(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, "0", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING, "0", currentValues, newSpValues);
            SetServiceProgramValue(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT, "0", currentValues, newSpValues);
        }
        SetServiceProgramValue(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.TRACK_PERMISSION, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL, "0", currentValues, newSpValues);
        

        SetServiceProgramValue(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_LOGOUT_TIMER, "60", currentValues, newSpValues);
         
        System.out.println("-RxspConfigurator::uninstallSP()");
        return newSpValues;
    }
    
}

// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxsp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxcommon.StatusCode;
import standin.DeviceStandIn;

/**
 * Reads and writes the SP values of the stand-in device, limited to the SPs that the given ACL
 * names (one name a line).
 */
public class SPManager
{
    // The stand-in keeps the device's state in its file, so the transport is not used.
    private static boolean _useHttps;

    private final String _host;
    private final String _username;
    private final String _password;

    private SPManager(String host, String username, String password)
    {
        _host = host;
        _username = username;
        _password = password;
    }

    public static void setUseHttps(boolean useHttps)
    {
        _useHttps = useHttps;
    }

    public static SPManager create(String host, String username, String password) throws RxopException
    {
        DeviceStandIn.open(host, username, password);
        return new SPManager(host, username, password);
    }

    /**
     * One value for each asked SP that the ACL names: the stored bytes, or zeros when none are
     * stored.
     */
    public List<SPValue> getSPData(String acl, List<ServiceProgram> servicePrograms) throws RxopException
    {
        Properties device = DeviceStandIn.open(_host, _username, _password);
        List<String> allowed = Arrays.asList(acl.split("\\s+"));
        List<SPValue> values = new ArrayList<SPValue>();
        for (ServiceProgram serviceProgram : servicePrograms)
        {
            if (allowed.contains(serviceProgram.getName()))
            {
                String hex = device.getProperty("sp." + serviceProgram.getName());
                values.add(new SPValue(serviceProgram,
                        hex == null ? new byte[serviceProgram.getSize()] : HexFormat.of().parseHex(hex)));
            }
        }
        return values;
    }

    /**
     * Stores the values. Throws PERMISSION_DENIED, storing none, when the ACL does not name one of
     * the SPs.
     */
    public void setSPData(String acl, Map<ServiceProgram, ByteArray> values) throws RxopException
    {
        Properties device = DeviceStandIn.open(_host, _username, _password);
        List<String> allowed = Arrays.asList(acl.split("\\s+"));
        for (Map.Entry<ServiceProgram, ByteArray> value : values.entrySet())
        {
            if (!allowed.contains(value.getKey().getName()))
            {
                throw new RxopException(StatusCode.PERMISSION_DENIED, value.getKey().getName() + " is not in the ACL");
            }
            device.setProperty("sp." + value.getKey().getName(), HexFormat.of().formatHex(value.getValue().getBytes()));
        }
        DeviceStandIn.store(_host, device);
    }
}

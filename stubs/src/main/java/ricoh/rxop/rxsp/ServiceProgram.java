// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxsp;

/**
 * The service programs (SPs) the installer reads and writes, each with its size in bytes and the
 * radix its value is written in.
 */
public enum ServiceProgram
{
    ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE(1, 10),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING(1, 10),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING(1, 10),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING(1, 10),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING(1, 10),
    USER_AUTHENTICATION_MANAGEMENT(1, 10),
    MF_KEYCARD_JOB_PERMIT_SETTING(1, 10),
    TRACK_PERMISSION(1, 10),
    STOP_PRINT_SETTING(1, 10),
    AUTO_DELETE_USER_IN_ADDRESS_BOOK(1, 10),
    PRINTER_JOB_AUTHENTICATION_LEVEL(1, 10),
    MACHINE_ACTION_WHEN_LIMIT_REACHED(1, 10),
    PANEL_OFF_TIMER(2, 10),
    AUTO_LOGOUT_TIMER(2, 10),
    USB_DEVICE_LIST__VENDOR_ID0(2, 16),
    USB_DEVICE_LIST__PRODUCT_ID0(2, 16),
    USB_DEVICE_LIST__VENDOR_ID1(2, 16),
    USB_DEVICE_LIST__PRODUCT_ID1(2, 16),
    SYSTEM_AUTO_RESET_SETTING(1, 10),
    SYSTEM_AUTO_RESET_TIMER(2, 10);

    private final int _size;
    private final int _radix;

    ServiceProgram(int size, int radix)
    {
        _size = size;
        _radix = radix;
    }

    public String getName()
    {
        return name();
    }

    public int getSize()
    {
        return _size;
    }

    public int getRadix()
    {
        return _radix;
    }
}

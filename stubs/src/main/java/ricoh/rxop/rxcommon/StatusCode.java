// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxcommon;

public enum StatusCode
{
    AUTHENTICATION_EXCEPTION,
    CONNECTION_EXCEPTION,
    APP_NOT_INSTALLED,
    PERMISSION_DENIED
}

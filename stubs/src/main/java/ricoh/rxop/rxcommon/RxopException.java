// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxcommon;

public class RxopException extends Exception
{
    private final StatusCode _statusCode;

    public RxopException(StatusCode statusCode, String message)
    {
        super(statusCode + ": " + message);
        _statusCode = statusCode;
    }

    public StatusCode getStatusCode()
    {
        return _statusCode;
    }
}

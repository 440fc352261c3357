/*
 * Each outcome maps to the integer the process exits with; getValue returns it, 0 for Success.
 */
package mps.client.smartsdk.install;

/**
 * The process exit codes of the installer.
 */
public enum ExitCode
{
    Success(0),
    InvalidArguments(1),
    UnknownErrorOccurred(2),
    InstallAppFailed(3),
    InvalidCredentials(4),
    CouldNotGetDeviceAppInfo(5);

    private final int _value;

    ExitCode(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }
}

// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxsp;

public class ByteArray
{
    private final byte[] _bytes;

    public ByteArray(byte[] bytes)
    {
        _bytes = bytes;
    }

    public byte[] getBytes()
    {
        return _bytes;
    }
}

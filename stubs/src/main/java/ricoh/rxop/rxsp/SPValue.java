// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxsp;

import java.util.HexFormat;

/**
 * The value of one SP: its bytes, most significant first.
 */
public class SPValue
{
    private final ServiceProgram _serviceProgram;
    private byte[] _bytes;

    public SPValue(ServiceProgram serviceProgram, byte[] bytes)
    {
        _serviceProgram = serviceProgram;
        _bytes = bytes;
    }

    public ServiceProgram getServiceProgram()
    {
        return _serviceProgram;
    }

    /**
     * Parses text in the SP's radix. Throws IllegalArgumentException (NumberFormatException among
     * them) when it is not a number or does not fit the SP's size.
     */
    public void setValue(String text)
    {
        int size = _serviceProgram.getSize();
        long value = Long.parseLong(text, _serviceProgram.getRadix());
        if (value < 0 || value >= 1L << (8 * size))
        {
            throw new IllegalArgumentException(text + " does not fit " + _serviceProgram.getName());
        }
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--, value >>= 8)
        {
            bytes[i] = (byte) value;
        }
        _bytes = bytes;
    }

    public ByteArray getByteArray()
    {
        return new ByteArray(_bytes.clone());
    }

    @Override
    public String toString()
    {
        return HexFormat.of().formatHex(_bytes);
    }

    public String toDisplayString()
    {
        long value = 0;
        for (byte b : _bytes)
        {
            value = value << 8 | (b & 0xff);
        }
        return Long.toString(value, _serviceProgram.getRadix());
    }
}

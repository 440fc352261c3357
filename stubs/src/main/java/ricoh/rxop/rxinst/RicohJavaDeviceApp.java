// Stand-in for the printer maker's device SDK (stubs/): written from the installer's own calls, not from the SDK.
package ricoh.rxop.rxinst;

public class RicohJavaDeviceApp
{
    private final String _productId;

    public RicohJavaDeviceApp(String productId)
    {
        _productId = productId;
    }

    public String getProductID()
    {
        return _productId;
    }
}

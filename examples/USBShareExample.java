import com.calrolia.usb.USBDevice;
import com.calrolia.usb.USBManager;

/**
 * Example of the common library (001_com): starts the USB manager on the installation folder that
 * -Dcalrolia.install.dir gives, lists the local USB devices, then shares the first supported one and unshares it.
 */
public class USBShareExample
{
	public static void main(String[] args) throws Exception
	{
		USBManager usb = USBManager.getInstance();
		// start returning false means USB redirection is not available here.
		if (!usb.start(true))
		{
			System.out.println("USB is not supported here");
			System.exit(1);
		}
		System.out.println("USB redirection " + usb.getVersion() + " on port " + usb.getUSBPort());
		USBDevice shared = null;
		for (USBDevice dev : usb.getLocalDevices())
		{
			System.out.println((dev.isSupported() ? "  " : "  (not supported) ") + dev.getSummary());
			// Only the first supported device is kept for sharing.
			if (shared == null && dev.isSupported())
			{
				shared = dev;
			}
		}
		if (shared != null)
		{
			shared.share();
			System.out.println("Shared: " + shared);
			shared.unshare();
			System.out.println("Unshared: " + shared);
		}
		usb.shutdown(false);
		System.exit(0);
	}
}

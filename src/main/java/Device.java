/**
 * Tells a handset from an emulator. init() reads the platform name the MIDlet runs on and looks
 * for MicroEmulator's MIDlet bridge class, which a device profile cannot hide; GameCanvas then
 * only shows "Please use a real machine".
 */
public class Device {
	public static boolean isEmulator;

	public static void init() {
		String platform = System.getProperty("microedition.platform");
		isEmulator = platform != null && platform.indexOf("MicroEmulator") >= 0;
		try {
			Class.forName("org.microemu.MIDletBridge");
			isEmulator = true;
		} catch (Throwable e) {
		}
	}
}

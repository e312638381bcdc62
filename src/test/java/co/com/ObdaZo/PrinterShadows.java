/*
 * Helpers that the screen tests share. printerSaved sets up a printer and returns its socket, and
 * sent collects what the app writes to that socket. errorDialog waits for a failure dialog, and
 * savePng writes an image into the app folder so that it is printed in place of the bundled one.
 * printerSaved has to run before the tap that prints.
 */
package co.com.ObdaZo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

/** The printer as Robolectric's Bluetooth shadows show it, and the images the tests print. */
final class PrinterShadows {
	static final String MAC = "00:11:22:AA:BB:CC";

	/** Turns Bluetooth on and saves MAC as the printer; returns the socket the app will write to. */
	static BluetoothSocket printerSaved(Context context) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// "PRINTER" and "MAC" must equal the app's CONFIG_IMPRESORA and MAC_IMPRESORA.
		context.getSharedPreferences("PRINTER", 0).edit().putString("MAC", MAC).commit();
		// The UUID is the Bluetooth Serial Port Profile id. The app must connect to the same
		// device with the same id for this to be the socket it writes to.
		return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** The next length bytes the app sends within 20 s, checking that it then closes the stream. */
	static byte[] sent(BluetoothSocket socket, int length) throws Exception {
		// What the app writes to the socket's output can be read back from this stream.
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] bytes = new byte[length];
		int read = 0;
		// Polls until length bytes arrive or 20 s pass. Reading stops at length, so any extra byte
		// is left for the check below.
		for (long end = System.currentTimeMillis() + 20000; read < length && System.currentTimeMillis() < end; ) {
			if (sink.available() > 0) {
				read += sink.read(bytes, read, Math.min(sink.available(), length - read));
			} else {
				Thread.sleep(10);
			}
		}
		assertEquals("bytes sent", length, read);
		// -1 means end of stream, so any byte past length fails here.
		assertEquals("bytes past the expected ones", -1, sink.read());
		return bytes;
	}

	/** Runs the main looper until a dialog other than the progress dialog shows. */
	static AlertDialog errorDialog() throws InterruptedException {
		// At most 200 rounds of 25 ms, about 5 s, before giving up.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog is an AlertDialog, so without this check the progress dialog shown
			// while printing would be returned.
			if (dialog != null && !(dialog instanceof ProgressDialog)) {
				return dialog;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no error dialog");
	}

	/** Saves a PNG in Util.DirApp(): '#' black, 'g' grey 100, 'l' grey 160, any other white. */
	static void savePng(String name, String... rows) throws Exception {
		// The width comes from the first row. TYPE_INT_RGB starts black, so a shorter row leaves
		// its missing pixels black, and a longer row makes setRGB throw.
		BufferedImage image = new BufferedImage(rows[0].length(), rows.length, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				char c = rows[y].charAt(x);
				// Grey 100 is 0x646464 and grey 160 is 0xA0A0A0, one on each side of ParseBitmap's
				// threshold of 127.
				image.setRGB(x, y, c == '#' ? 0 : c == 'g' ? 0x646464 : c == 'l' ? 0xA0A0A0 : 0xFFFFFF);
			}
		}
		ImageIO.write(image, "png", new File(Util.DirApp(), name));
	}

	private PrinterShadows() {
	}
}

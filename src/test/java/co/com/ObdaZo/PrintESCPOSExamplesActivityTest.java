package co.com.ObdaZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrintESCPOSExamplesActivityTest {
	private PrintESCPOSExamplesActivity examples;
	private ListView list;

	@Before
	public void start() {
		examples = Robolectric.setupActivity(PrintESCPOSExamplesActivity.class);
		examples._splashTime = 1;
		list = (ListView) examples.findViewById(R.id.listViewDevices);
	}

	@Test
	public void simpleTextSampleSendsItsBytes() throws Exception {
		BluetoothSocket socket = PrinterShadows.printerSaved(examples);
		list.performItemClick(null, 0, 0);
		String expected = "\u001B@Example Tex\n\rHello World\n\r\n\r\n\r\n\r\n\r\n\r";
		assertEquals(expected, new String(PrinterShadows.sent(socket, expected.length()), "US-ASCII"));
	}

	@Test
	public void underlineSampleTurnsTheUnderlineOn() {
		assertEquals("\u001B@\u001B-\u0001 Underline Text \n\r\n\r\n\r\n\r\n\r", examples.underlineText());
	}

	/** 2 x 25 pixels: two bands, the second holding only row 24. */
	@Test
	public void imageSampleSendsTheHeaderThenTheSavedDatamatrixAsBands() throws Exception {
		PrinterShadows.savePng("datamatrix.png",
				"#.", "..", "..", "..", "..", "..", "..", "..", "..", ".#", "..", "..", "..",
				"..", "..", "..", "..", "..", "..", "..", "..", "..", "..", ".#", "#.");
		BluetoothSocket socket = PrinterShadows.printerSaved(examples);
		list.performItemClick(null, 7, 7);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("\u001B@Example Image ESC/POS Print\n\r\n\r\n\r\n\r\n\r\n\r".getBytes("US-ASCII"));
		expected.write(new byte[]{0x1B, 0x33, 24,
				0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0x40, 0x01, 0x0A,
				0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 0x0A,
				0x1B, 0x33, 30});
		assertArrayEquals(expected.toByteArray(), PrinterShadows.sent(socket, expected.size()));
	}

	@Test
	public void noPrinterSavedShowsWhyThePrintFailed() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		list.performItemClick(null, 0, 0);
		assertEquals("Failed Print\n\nMotivo: - is not a valid Bluetooth address",
				shadowOf(PrinterShadows.errorDialog()).getMessage().toString());
	}

	@Test
	public void bluetoothOffShowsWhyThePrintFailed() throws Exception {
		list.performItemClick(null, 0, 0);
		assertEquals("Failed Print\n\nMotivo: Bluetooth is off",
				shadowOf(PrinterShadows.errorDialog()).getMessage().toString());
		assertFalse(examples.progressDialog.isShowing());
	}

	@Test
	public void refrescarInformacionListsTheTextAndCsvFiles() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "docs/old");
		folder.mkdirs();
		for (String name : new String[]{"docs/a.txt", "docs/b.csv", "docs/c.png", "docs/old/d.TXT"}) {
			new File(Environment.getExternalStorageDirectory(), name).createNewFile();
		}
		ArrayList<ItemListView> samples = examples.listFiles;
		examples.refrescarInformacion();
		for (int i = 0; i < 200 && examples.listFiles == samples; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((ItemListView) list.getAdapter().getItem(i)).titulo);
		}
		Collections.sort(titles);
		assertEquals("[a.txt, b.csv, d.TXT]", titles.toString());
	}
}

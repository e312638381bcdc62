/*
 * Checks FormImages: its list of seven bundled images, the bytes a tap sends to the saved printer,
 * the error dialog when printing cannot start, and readLogo and printImagee, which build CPCL
 * jobs. Files saved by PrinterShadows.savePng take the place of the bundled images, so the
 * expected bytes can be worked out by hand.
 */
package co.com.ObdaZo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormImagesTest {
	/** Row 0: dots at 0, 2 (grey 100) and 9; grey 160 at 4 is no dot. Row 1: a dot at 8. */
	private static final String[] LOGO = {"#.g.l....#", "........#."};
	/**
	 * The header, then the EG line that ParseBitmap gives for LOGO, then PRINT and a line feed.
	 * LOGO's 10 pixels make 2 bytes a row, and its rows give A040 and 0080.
	 */
	private static final String LOGO_CPCL = "! 0 0 400 230 1\r\nEG 2 2 0 0 A0400080\r\nPRINT\r\n\n";

	private FormImages images;
	private ListView list;

	@Before
	public void start() {
		images = Robolectric.setupActivity(FormImages.class);
		images._splashTime = 1;
		list = (ListView) images.findViewById(R.id.listViewImagesResources);
	}

	@Test
	public void listsTheSevenImagesAsThumbnails() {
		ListAdapter rows = list.getAdapter();
		assertEquals(7, rows.getCount());
		ItemListView ean8 = (ItemListView) rows.getItem(0);
		assertEquals("EAN 8", ean8.subTitulo);
		assertEquals(64, ean8.imagen.getWidth());
		assertEquals(32, ean8.imagen.getHeight());
		assertEquals("Bar code", ((ItemListView) rows.getItem(6)).titulo);
	}

	/** 2 x 3 pixels in place of the bundled ean13.png: one band. */
	@Test
	public void aTapSendsTheSavedImageAsBands() throws Exception {
		PrinterShadows.savePng("ean13.png", "#.", "..", ".#");
		BluetoothSocket socket = PrinterShadows.printerSaved(images);
		// Row 1 prints ean13.png, so the saved 2 x 3 image is what gets sent.
		list.performItemClick(null, 1, 1);
		// Traced: line spacing 24, then ESC * 33 with width nL 2 and nH 0. Column 0 has only its
		// top pixel dark, giving 80 00 00. Column 1 has its third row dark, which is bit 5 of its
		// first byte, giving 20 00 00. Then come a line feed, spacing 30 and three line feeds.
		byte[] expected = {0x1B, 0x33, 24,
				0x1B, 0x2A, 33, 2, 0, (byte) 0x80, 0, 0, 0x20, 0, 0, 0x0A,
				0x1B, 0x33, 30, 0x0A, 0x0A, 0x0A};
		assertArrayEquals(expected, PrinterShadows.sent(socket, expected.length));
	}

	@Test
	public void noPrinterSavedShowsWhyThePrintFailed() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		list.performItemClick(null, 0, 0);
		// Bluetooth is on but no MAC is saved, and the message shows that the screen then tried
		// the address "-".
		assertEquals("Failed Print.\n\nMotivo: - is not a valid Bluetooth address",
				shadowOf(PrinterShadows.errorDialog()).getMessage().toString());
	}

	@Test
	public void bluetoothOffShowsWhyThePrintFailed() throws Exception {
		// The shadow adapter is left disabled here, so this tap meets Bluetooth off.
		list.performItemClick(null, 0, 0);
		assertEquals("Failed Print.\n\nMotivo: Bluetooth is off",
				shadowOf(PrinterShadows.errorDialog()).getMessage().toString());
		// The progress dialog must be closed once the failure is shown.
		assertFalse(images.progressDialog.isShowing());
	}

	@Test
	public void readLogoGivesTheCpclOfTheSavedImageOrElseTheBundledOne() throws Exception {
		PrinterShadows.savePng("logo.png", LOGO);
		assertEquals(LOGO_CPCL, images.readLogo("logo.png", R.raw.ean8));
		// With no saved file, the bundled qrcode is converted. 12 bytes a row means 89 to 96
		// pixels wide, with 96 rows.
		assertTrue(images.readLogo("missing.png", R.raw.qrcode).startsWith("! 0 0 400 230 1\r\nEG 12 96 0 0 "));
	}

	@Test
	public void printImageeSendsTheCpclOfTheFirstImage() throws Exception {
		PrinterShadows.savePng("ean8.png", LOGO);
		BluetoothSocket socket = PrinterShadows.printerSaved(images);
		// printImagee prints ean8.png, the first image, so the saved LOGO gives exactly LOGO_CPCL.
		images.printImagee();
		assertEquals(LOGO_CPCL, new String(PrinterShadows.sent(socket, LOGO_CPCL.length()), "US-ASCII"));
	}
}

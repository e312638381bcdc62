/*
 * Shows a list of ESC/POS sample prints and, on a tap, opens a Bluetooth RFCOMM socket to the
 * printer whose MAC address is stored in shared preferences, then sends the chosen sample. The
 * click handler records the position and starts a worker thread that connects, then hands the
 * socket to a second thread that waits, writes the bytes and closes the socket. Text samples are
 * strings of ESC/POS control codes; the image sample decodes a bitmap, slices it into 24-dot bands
 * and streams them as bit-image data. Worker threads report back through two main-thread Handlers,
 * using the shared fields mensaje and progressDialog. A second mode walks external storage and
 * lists .txt and .csv files in the same ListView.
 */
package co.com.ObdaZo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.UUID;

public class PrintESCPOSExamplesActivity extends Activity {
	private ListViewPrinterAdapter adapter;

	/**
	 * Name of the SharedPreferences file holding printer settings; MAC_IMPRESORA is the key read
	 * there for the printer address.
	 */
	public static final String CONFIG_IMPRESORA = "PRINTER";
	public static final String MAC_IMPRESORA = "MAC";
	public static final String LABEL_IMPRESORA = "LABEL";

	public static final String TIPO_PAPEL = "PAPEL";
	/**
	 * Text for the error dialog; worker threads write it just before sending a message to
	 * handlerError, which reads it on the main thread.
	 */
	String mensaje;
	ProgressDialog progressDialog;
	ProgressDialog progressDialogLoadInfo;
	Thread splashTread;
	/**
	 * Set on the UI thread when a row is tapped and read by the connect thread to pick the sample,
	 * so the row order built in onCreate defines the mapping.
	 */
	int selectedPosition;
	ItemListView currentItem;
	private File root;
	/**
	 * Accumulates across getfile calls; the shown code never clears it, so repeated scans append
	 * duplicates.
	 */
	private ArrayList<File> fileList = new ArrayList<File>();
	private LinearLayout view;
	public ArrayList<ItemListView> listFiles = null;
	/**
	 * Milliseconds each print thread waits before it writes to the socket.
	 */
	protected int _splashTime = 4000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.examples);

		listFiles = new ArrayList<ItemListView>();

		// The eight items are added in the order that imprimirPrueba's position checks expect: 0
		// for simple text through 7 for the image example.
		ItemListView item = new ItemListView();
		item.titulo = "Simple Text";
		item.subTitulo = "ESC/POS";
		listFiles.add(item);

		ItemListView item0 = new ItemListView();
		item0.titulo = "Bold Text";
		item0.subTitulo = "ESC/POS";
		listFiles.add(item0);

		ItemListView item1 = new ItemListView();
		item1.titulo = "Double Text";
		item1.subTitulo = "ESC/POS";
		listFiles.add(item1);

		ItemListView item2 = new ItemListView();
		item2.titulo = "Center Text";
		item2.subTitulo = "ESC/POS";
		listFiles.add(item2);

		ItemListView item3 = new ItemListView();
		item3.titulo = "Right Text";
		item3.subTitulo = "ESC/POS";
		listFiles.add(item3);

		ItemListView item4 = new ItemListView();
		item4.titulo = "Left Text";
		item4.subTitulo = "ESC/POS";
		listFiles.add(item4);

		ItemListView item5 = new ItemListView();
		item5.titulo = "Underline Text";
		item5.subTitulo = "ESC/POS";
		listFiles.add(item5);

		ItemListView item6 = new ItemListView();
		item6.titulo = "Text and Image Example";
		item6.subTitulo = "ESC/POS";
		listFiles.add(item6);

		// Every row gets the same drawable and the same int argument; how they are drawn is up to
		// ListViewPrinterAdapter.
		adapter = new ListViewPrinterAdapter(PrintESCPOSExamplesActivity.this,
				listFiles, R.drawable.txt, 0x2E65AD);
		ListView lv = findViewById(R.id.listViewDevices);
		lv.setAdapter(adapter);
		// The click listener is attached after the adapter, and the ad banner is added last into
		// its own layout.
		setListenerListView();
		addView();

	}

	/**
	 * Depth-first scan that adds every directory and every file ending in .txt or .csv to
	 * fileList, then returns that same shared list. The endsWith checks are case-sensitive, so
	 * "A.TXT" is skipped. A null from listFiles (unreadable or not a directory) ends that branch
	 * quietly.
	 */
	public ArrayList<File> getfile(File dir) {
		File listFile[] = dir.listFiles();
		if (listFile != null && listFile.length > 0) {
			for (int i = 0; i < listFile.length; i++) {

				if (listFile[i].isDirectory()) {
					fileList.add(listFile[i]);
					getfile(listFile[i]);

				} else {
					if (listFile[i].getName().endsWith(".txt")
							|| listFile[i].getName().endsWith(".csv")) {
						fileList.add(listFile[i]);

					}
				}

			}
		}
		return fileList;
	}

	/**
	 * Deletes children before their parent, because File.delete does not remove a non-empty
	 * directory.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);
		fileOrDirectory.delete();

	}

	/**
	 * Looks one level deep only: subdirectories are not entered. A name without a dot gives
	 * lastIndexOf of -1, so substring starts at 0 and the whole name is compared, e.g. "README"
	 * becomes "README" and is skipped, while "notes.txt" gives "TXT" and is added.
	 */
	public void getFilesRecursive(File lista) {

		if (lista.isDirectory()) {
			for (File file : lista.listFiles()) {
				String extension = file.getName().substring(
						file.getName().lastIndexOf(".") + 1,
						file.getName().length()).toUpperCase();

				if (extension.equals("TXT")) {
					ItemListView object = new ItemListView();
					object.titulo = file.getName();
					object.subTitulo = file.getAbsolutePath();
					listFiles.add(object);
				}

			}
		}
	}

	/**
	 * Recursive version that returns early when listFiles is null and records the matched
	 * extension on each item. The extension test is case-insensitive because of toUpperCase, so
	 * "DATA.Csv" matches the CSV branch.
	 */
	public void walk(File root) {

		File[] list = root.listFiles();

		if (list == null)
			return;
		for (File f : list) {
			if (f.isDirectory()) {
				walk(f);
			} else {
				String extension = f.getName().substring(
						f.getName().lastIndexOf(".") + 1,
						f.getName().length()).toUpperCase();

				if (extension.equals("TXT")) {

					ItemListView object = new ItemListView();
					object.titulo = f.getName();
					object.subTitulo = f.getAbsolutePath();
					object.extension = ".txt";
					listFiles.add(object);

				}

				if (extension.equals("CSV")) {

					ItemListView object = new ItemListView();
					object.titulo = f.getName();
					object.subTitulo = f.getAbsolutePath();
					object.extension = ".csv";
					listFiles.add(object);

				}
			}
		}
	}

	public void onResume() {
		super.onResume();

	}

	/**
	 * Any earlier loading dialog is dismissed before a new one is shown, so only one stays on
	 * screen.
	 */
	public void refrescarInformacion() {

		if (progressDialogLoadInfo != null) {
			progressDialogLoadInfo.dismiss();
		}
		progressDialogLoadInfo = new ProgressDialog(
				PrintESCPOSExamplesActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		progressDialogLoadInfo
				.setMessage("Listing files please wait a moment...");
		progressDialogLoadInfo.show();

		// A local variable that shadows the splashTread field.
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					// Holding the thread's own monitor is required for wait; calling wait without
					// it throws IllegalMonitorStateException.
					synchronized (this) {
						// Wait given period of time
						wait(700);
						// The scan runs inside runOnUiThread, so walk executes on the main thread;
						// the 700 ms wait only lets the dialog appear first.
						PrintESCPOSExamplesActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								root = new File(Environment
										.getExternalStorageDirectory()
										.getAbsolutePath());
								// A fresh list and adapter replace the sample items, and the click
								// listener is attached again to the new list.
								listFiles = new ArrayList<ItemListView>();
								walk(root);

								adapter = new ListViewPrinterAdapter(
										PrintESCPOSExamplesActivity.this, listFiles,
										R.drawable.txt, 0x2E65AD);
								ListView lv = PrintESCPOSExamplesActivity.this
										.findViewById(R.id.listViewDevices);
								lv.setAdapter(adapter);
								setListenerListView();
								if (progressDialogLoadInfo != null) {
									progressDialogLoadInfo.dismiss();
								}
							}
						});
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

			}
		};
		splashTread.start();

	}

	public void setListenerListView() {
		ListView list = findViewById(R.id.listViewDevices);
		// Each tap shows the connecting dialog on the UI thread and then starts the connect
		// thread; the dialog is closed later by handlerFinish or handlerError.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				selectedPosition = position;
				SharedPreferences pref = PrintESCPOSExamplesActivity.this
						.getSharedPreferences(CONFIG_IMPRESORA,
								MODE_PRIVATE);
				// "-" is the default when no printer was saved; getRemoteDevice rejects it with
				// IllegalArgumentException, which ends up in the error dialog.
				String mac = pref.getString(MAC_IMPRESORA, "-");

				progressDialog = new ProgressDialog(
						PrintESCPOSExamplesActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				progressDialog.setMessage("connecting.....");
				progressDialog.show();
				imprimirPrueba(mac);

			}

		});

	}

	private void imprimirPrueba(final String mac) {
		Thread t0 = new Thread(new Runnable() {
			public void run() {
				try {
					// Gives this worker thread a Looper; it is quit on the success path.
					Looper.prepare();
					BluetoothAdapter mBluetoothAdapter = null;
					BluetoothDevice mBluetoothDevice = null;
					BluetoothSocket mBluetoothSocket = null;
					// send data typically have to do it in a new thread
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter == null) {
						throw new Exception("No Bluetooth adapter");
					}

					// Bluetooth is not enable :)
					if (!mBluetoothAdapter.isEnabled()) {
						throw new Exception("Bluetooth is off");
					}

					// Get the device by its MAC address
					mBluetoothDevice = mBluetoothAdapter
							.getRemoteDevice(mac);
					if (mBluetoothDevice == null)
						return;
					UUID uuid = UUID
							.fromString("00001101-0000-1000-8000-00805F9B34FB");
					// Creates an RFCOMM client socket for the service record with the UUID above;
					// connect below blocks this worker, not the UI.
					mBluetoothSocket = mBluetoothDevice
							.createRfcommSocketToServiceRecord(uuid);
					if (mBluetoothSocket != null) {

						try {
							// On a failed connect the socket is closed and the exception rethrown,
							// so the outer catch builds mensaje and shows the error dialog.
							mBluetoothSocket.connect();
						} catch (Exception e) {
							mBluetoothSocket.close();
							throw e;
						}
						Thread.sleep(1500);
						// Each branch only starts another thread and returns at once; a position
						// outside 0–7 sends nothing but still reaches handlerFinish.
						if (selectedPosition == 0) {
							Imprimiendo(mBluetoothSocket, simpleText());
						}
						if (selectedPosition == 1) {
							Imprimiendo(mBluetoothSocket, boldText());
						}
						if (selectedPosition == 2) {
							Imprimiendo(mBluetoothSocket, doubleText());
						}
						if (selectedPosition == 3) {
							Imprimiendo(mBluetoothSocket, textoCentrado());
						}
						if (selectedPosition == 4) {
							Imprimiendo(mBluetoothSocket, textoRight());
						}
						if (selectedPosition == 5) {
							Imprimiendo(mBluetoothSocket, textoLeft());
						}
						if (selectedPosition == 6) {
							Imprimiendo(mBluetoothSocket, underlineText());
						}
						if (selectedPosition == 7) {
							ImprimiendoImagen(mBluetoothSocket,
									"");
						}

					} else {
						// mensaje is not set here, so the dialog shows whatever it last held.
						handlerError.sendEmptyMessage(0);
					}
					// handlerFinish fires about 500 ms after the print thread is started, which is
					// before that thread finishes its own 4000 ms wait and write; the print thread
					// sends handlerFinish again when done.
					Thread.sleep(500);

					handlerFinish.sendEmptyMessage(0);
					Looper.myLooper().quit();
				} catch (Exception e) {

					// Builds "Failed Print" plus the exception message, when there is one, for the
					// error dialog.
					String err = e.getMessage();
					mensaje = "Failed Print";
					if (err != null)
						mensaje += "\n\nMotivo: " + err;
					handlerError.sendEmptyMessage(0);

				}
			}
		});

		t0.start();

	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread creating the activity,
	 * the main thread, so these callbacks may touch dialogs.
	 */
	private Handler handlerFinish = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		}
	};

	/**
	 * Closes any progress dialog, then shows mensaje in a non-cancelable alert that only its
	 * button dismisses.
	 */
	private Handler handlerError = new Handler() {
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					PrintESCPOSExamplesActivity.this);
			builder.setCancelable(false).setPositiveButton("Aceptar",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.setMessage(mensaje);
			if (progressDialog != null) {
				progressDialog.cancel();
			}
			alert.show();
		}
	};
	AdView adView;

	/**
	 * Builds a banner AdView, places it in the lypropaganda layout and starts loading a default
	 * request.
	 */
	public void addView() {
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		// Add the AdView
		LinearLayout ad = findViewById(R.id.lypropaganda);
		ad.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		// Start loading the ad.
		adView.loadAd(adRequest);
	}

	/**
	 * Reads MyFile from the directory returned by Util.DirApp() when it exists, otherwise the raw
	 * resource RAW. Each line gets "\n" appended, so line endings become "\n". Any exception is
	 * swallowed and whatever was read so far is returned, which is "" if opening failed.
	 */
	private String obtenerRecursoComoCadena(String MyFile, int RAW) {
		InputStream is;
		String fileContents = "";
		try {
			File sdcard = Util.DirApp();
			File file = new File(sdcard, MyFile);
			if (!file.exists()) {
				is = getResources().openRawResource(RAW);
			} else
				is = new BufferedInputStream(new FileInputStream(file));
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(is));
			String line;

			// Read each line with reader and attach to fileContents object.
			while ((line = reader.readLine()) != null) {
				fileContents += line + "\n";
			}
			reader.close();
		} catch (final Exception e) {

		}
		return fileContents;
	}

	/*********** IMPRIMIR TEXTO NORMAL, BOLD Y DOBLE *******************/

	public void Imprimiendo(final BluetoothSocket socket,
			final String textoImprimir) {
		// Assigns the shared field, so a later call replaces the reference to an earlier thread
		// that may still be running.
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Wait given period of time
						wait(_splashTime);
					}
				} catch (InterruptedException ex) {
				}

				try {

					OutputStream os = socket.getOutputStream();

					// getBytes uses the platform default charset; the control codes built below
					// are all below 128, so they pass through unchanged.
					os.write(textoImprimir.getBytes());
					// A 1500 ms pause comes after the write and before flush and close.
					sleep(1500);
					os.flush();
					os.close();

					handlerFinish.sendEmptyMessage(0);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (socket != null) {
						socket.close();
					}

				} catch (Exception e) {
					// Error al enviar datos: cerramos el socket y mostramos el motivo
					try {
						// Errors while closing are ignored so that the original failure still
						// reaches the dialog.
						socket.close();
					} catch (Exception ex) {
					}
					mensaje = "Failed Print";
					if (e.getMessage() != null)
						mensaje += "\n\nMotivo: " + e.getMessage();
					handlerError.sendEmptyMessage(0);
				}
			}
		};
		splashTread.start();

	}

	public String simpleText() {
		final char ESC = 27;

		// ESC @ clears earlier formatting. Each line ends with "\n\r", and the five extra pairs
		// advance the paper past the printed text.
		String txtPrint = ESC + "@";// RESET

		txtPrint += "Example Tex\n\r";
		txtPrint += "Hello World\n\r";

		txtPrint += "\n\r\n\r\n\r\n\r\n\r";

		return txtPrint;
	}

	public String boldText() {
		final char ESC = 27;

		String txtPrint = ESC + "@";// RESET

		// The byte after ESC E is the raw value 1 or 0, not the digit characters.
		String txt_negrita_on = ESC + "E" + (char) 1; // Bold ON
		String txt_negrita_off = ESC + "E" + (char) 0; // Bold OFF

		txtPrint += txt_negrita_on + "Bold on\n\r";
		txtPrint += txt_negrita_off + "Bold off\n\r";

		txtPrint += "\n\r\n\r\n\r\n\r\n\r";

		return txtPrint;
	}

	public String doubleText() {
		final char ESC = 27;
		String txtPrint = ESC + "@";// RESET
		String txt_doble_alto_normal = (char) 29 + "!" + (char) 17; // 16 + 1;
														// DOUBLE-HEIGHT
														// +
														// DOUBLE-WIDTH
		String txt_doble_alto_reset = (char) 29 + "!" + (char) 0;

		txtPrint += txt_doble_alto_normal + "Double Text is On\n\r";
		txtPrint += txt_doble_alto_reset + "Double Text Off\n\r";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";

		return txtPrint;

	}

	public String textoCentrado() {
		final char ESC = 27;
		// ESC a selects justification; here the argument is the ASCII digit '1', and the item
		// titles pair '0', '1' and '2' with left, center and right.
		String txtPrint = ESC + "@" + new String(new byte[] { ESC, 'a', '1' })
				+ "Text Center";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";
		return txtPrint;
	}

	public String textoRight() {
		final char ESC = 27;
		String txtPrint = ESC + "@" + new String(new byte[] { ESC, 'a', '2' })
				+ "Text Right";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";
		return txtPrint;
	}

	public String textoLeft() {
		final char ESC = 27;
		String txtPrint = ESC + "@" + new String(new byte[] { ESC, 'a', '0' })
				+ "Text Left";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";
		return txtPrint;
	}

	public String underlineText() {
		final char ESC = 27;
		// ESC followed by 45, the '-' character, with 1 turns on underline in ESC/POS; no command
		// in this string turns it off, but the next sample starts with ESC @.
		String txtPrint = ESC + "@"
				+ new String(new byte[] { ESC, 45, 1 })

				+ " Underline Text ";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";
		return txtPrint;

	}

	/**
	 * Sends ESC 'M' (77) with 2 after the reset, then the text and feed lines.
	 */
	public String fontCText() {
		final char ESC = 27;
		String txtPrint = ESC + "@"
				+ new String(new byte[] { ESC, 77, 2 })
				+ "Underline Text"; 

		txtPrint += "\n\r\n\r\n\r\n\r\n\r";
		return txtPrint;
	}

	/**
	 * One bit per pixel in row-major order, index y * width + x; written by convertArgbToGrayscale
	 * and read by print_image.
	 */
	BitSet dots;

	/**
	 * Weighs red, green and blue into a luma value and marks only very dark pixels. For example,
	 * RGB (10,20,30) gives 2.99 + 11.74 + 3.42 = 18, below 55, so the bit is set; mid-grey 128
	 * stays clear. Any exception leaves dots partly filled.
	 */
	private void convertArgbToGrayscale(Bitmap bmpOriginal, int width,
			int height) {

		dots = new BitSet();
		try {
			int pixels = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int color = bmpOriginal.getPixel(x, y);
					int r = Color.red(color);
					int g = Color.green(color);
					int b = Color.blue(color);

					int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);

					if (gray < 55) {
						dots.set(pixels);
					}
					pixels++;
				}
			}
		} catch (Exception e) {
		}
	}

	private void print_image(OutputStream mmOutputStream, String MyFile, int RAW)
			throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			File sdcard = Util.DirApp();
			InputStream is;
			final File file = new File(sdcard, MyFile);
			if (!file.exists())
				is = getResources().openRawResource(RAW);
			else
				is = new BufferedInputStream(new FileInputStream(file));

			// Decodes the bitmap, encodes it as PNG and decodes it again, which yields a bitmap
			// with the same dimensions.
			Bitmap myBitmap = BitmapFactory.decodeStream(is, new Rect(),
					options);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			Bitmap resized = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length);

			convertArgbToGrayscale(resized, resized.getWidth(),
					resized.getHeight());

			for (int i = 0; i < resized.getHeight(); i += 24) {
				// Print raster bitmap
				mmOutputStream.write(PrinterCommands.SELECT_BIT_IMAGE_MODE);
				for (int x = 0; x < resized.getWidth(); x++) {

					for (int k = 0; k < 3; ++k) {

						byte slice = 0;
						for (int b = 0; b < 8; ++b) {
							// Because i is a multiple of 24, this equals i + 8k + b; e.g. i=24,
							// k=1, b=3 gives (3+1)*8+3 = 35. Bits go most-significant first, so
							// the top pixel of each 8-dot group is bit 7.
							int y = (((i / 8) + k) * 8) + b;
							// Calculate the location of the pixel we want in
							// the bit array.
							// It'll be at (y * width) + x.
							int i1 = (y * resized.getWidth()) + x;

							// If the image is too small to fill out 3 slices
							// at this width,
							// just use false for anything off the edge.
							boolean v = false;
							// BitSet.length() is one past the highest set bit, so indexes beyond
							// it are read as false rather than out of range.
							if (i1 < dots.length()) {
								v = dots.get(i1);
							}

							// Offset slice to the left.
							slice |= (v ? 1 : 0) << (7 - b);
						}

						mmOutputStream.write(slice);
					}
				}
				mmOutputStream
						.write(PrinterCommands.FEED_LINE);
				mmOutputStream
						.write(PrinterCommands.FEED_LINE);
				mmOutputStream
						.write(PrinterCommands.FEED_LINE);
				mmOutputStream
				.write(PrinterCommands.FEED_LINE);
				mmOutputStream
				.write(PrinterCommands.FEED_LINE);
				mmOutputStream
				.write(PrinterCommands.FEED_LINE);
			}

			// Reset printer to default
			mmOutputStream
					.write(PrinterCommands.SET_LINE_SPACING_30);

		} catch (Exception e) {
			// Exceptions are only printed here, so the caller continues as if the image was sent.
			e.printStackTrace();
		}
	}

	/***************** IMPRIMIENDO IMAGEN *****************/

	public void ImprimiendoImagen(final BluetoothSocket socket, String name) {
		// Same wait, write, close and report sequence as Imprimiendo, but the payload is the image
		// datamatrix.png from the app directory, or the raw resource datamatrix.
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Wait given period of time
						wait(_splashTime);
					}
				} catch (InterruptedException ex) {
				}

				try {
					OutputStream os = socket.getOutputStream();
					print_image2(os, "datamatrix.png", R.raw.datamatrix);
					sleep(1500);
					os.flush();
					os.close();
					handlerFinish.sendEmptyMessage(0);
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					if (socket != null) {
						socket.close();
					}
				} catch (Exception e) {
					// Error al enviar datos: cerramos el socket y mostramos el motivo
					try {
						socket.close();
					} catch (Exception ex) {
					}
					mensaje = "Failed Print";
					if (e.getMessage() != null)
						mensaje += "\n\nMotivo: " + e.getMessage();
					handlerError.sendEmptyMessage(0);
				}
			}
		};
		splashTread.start();

	}

	private void print_image2(OutputStream mmOutputStream, String MyFile, int RAW)
			throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			File sdcard = Util.DirApp();
			InputStream is;
			final File file = new File(sdcard, MyFile);
			if (!file.exists())
				is = getResources().openRawResource(RAW);
			else
				is = new BufferedInputStream(new FileInputStream(file));

			Bitmap myBitmap = BitmapFactory.decodeStream(is, new Rect(),
					options);
			// Unlike print_image, this closes the input and rethrows failures, so
			// ImprimiendoImagen shows them in the error dialog.
			is.close();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			Bitmap resized = BitmapFactory.decodeByteArray(byteArray, 0,
					byteArray.length);

			convertArgbToGrayscale(resized, resized.getWidth(),
					resized.getHeight());

			printImage(mmOutputStream, resized);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * printing byte colum format array ** x--> pixel width of image y--> pixel
	 * hight of image
	 */
	private byte[] collectSlice(int y, int x, int[][] img) {
		// Builds the three bytes for one column x of the 24-dot band that starts at row y, top
		// pixel in the high bit via 0x80 >> i. Rows past the bottom are skipped and stay 0: with
		// height 30 and y=24, the first byte covers rows 24–29, and the other two bytes stay 0.
		byte slice[] = new byte[] { 0x0, 0x0, 0x0 };
		int b = 0;
		for (int yy = y; yy < y + 24 && b < 3; yy += 8, b++) {
			byte sl = 0;
			for (int i = 0; i < 8; i++) {
				int yyy = yy + i;
				if (yyy >= img.length)
					continue;
				int color = img[yyy][x];
				boolean v = shouldPrintColor(color);
				sl |= v ? (0x80 >> i) : 0x0;
			}
			slice[b] = sl;
		}
		return slice;
	}

	/**
	 * Sends a reset and a heading, sets 24-dot line spacing so bands touch, then streams each band
	 * and restores 30-dot spacing at the end.
	 */
	private void printImage(OutputStream mmOutputStream, Bitmap pixmap)
			throws Exception {
		final char ESC = 27;

		String txtPrint = ESC + "@";// RESET

		txtPrint += "Example Image ESC/POS Print\n\r";
		txtPrint += "\n\r\n\r\n\r\n\r\n\r";

		mmOutputStream.write(txtPrint.getBytes());

		int[][] imgPixels = this.getPixelsSlow(pixmap);

		mmOutputStream
				.write(PrinterCommands.SET_LINE_SPACING_24);

		for (int y = 0; y < imgPixels.length; y += 24) {
			// Like I said before, when done sending data,
			// the printer will resume to normal text printing
			mmOutputStream
					.write(PrinterCommands.SELECT_BIT_IMAGE_MODE);
			// Set nL and nH based on the width of the image
			mmOutputStream
					.write(new byte[] {
							(byte) (0x00ff & imgPixels[y].length),
							(byte) ((0xff00 & imgPixels[y].length) >> 8) });
			for (int x = 0; x < imgPixels[y].length; x++) {
				// for each stripe, recollect (transpose) the bytes (3 bytes ->
				// 24 bytes),
				// and print it
				mmOutputStream.write(collectSlice(y, x, imgPixels));
			}
			// Do a line feed, if not the printing will resume on the same line
			mmOutputStream
					.write(PrinterCommands.FEED_LINE);
		}
		mmOutputStream
				.write(PrinterCommands.SET_LINE_SPACING_30);
	}

	/**
	 * Copies the red, green and blue channels into a [row][column] array and forces alpha to 0xff,
	 * so shouldPrintColor's alpha test passes for every value built here. getPixel is called three
	 * times per pixel.
	 */
	private int[][] getPixelsSlow(Bitmap image2) {
		int width = image2.getWidth();
		int height = image2.getHeight();
		int[][] result = new int[height][width];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int r, g, b;
				r = (image2.getPixel(col, row) >> 16) & 0xff;
				g = (image2.getPixel(col, row) >> 8) & 0xff;
				b = image2.getPixel(col, row) & 0xff;
				result[row][col] = r << 16 | 0xff000000 | g << 8 | b;
			}
		}
		return result;
	}

	// required to indicate the color as black (1) or
	// white(0) depending on the alpha channel and the
	// sum of all of its three colors.
	private boolean shouldPrintColor(int color) {
		// Pixels that are not fully opaque count as white; others print when luma is below 127.
		// For example, (200,100,0) gives 59.8 + 58.7 + 0 = 118, so it prints, while (200,200,200)
		// gives 200 and does not.
		final int threshold = 127;
		int a, r, g, b, luminance;
		a = (color >> 24) & 0xff;
		if (a != 0xff) {// ignore pixels with alpha
						// channels
			return false;
		}
		r = (color >> 16) & 0xff;
		g = (color >> 8) & 0xff;
		b = color & 0xff;

		luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

		return luminance < threshold;

	}
	
}

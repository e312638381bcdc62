/*
 * Lists seven bundled barcode sample images and prints the tapped one on a Bluetooth printer whose
 * address is read from the PRINTER preferences under the MAC key. A tap stores the position, shows
 * a progress dialog and starts imprimirImagen on a worker thread, which connects an RFCOMM socket
 * and hands it to ImprimiendoImagen. That thread waits _splashTime, then rasterizes the image into
 * 24-row bands of bit-image commands and writes them to the socket. print follows a parallel path
 * through imprimirPrueba and Imprimiendo that sends a text label built by readLogo instead. Worker
 * threads report back through handlerFinish and handlerError, sharing selectedPosition, mensaje
 * and progressDialog with the UI.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.UUID;

public class FormImages extends Activity {
	/** Class TAG -> tag para log. */
	public static final String TAG = "co.com.ObdaZo.FormImages";
	private String message= null;
	AdView adView;
	/**
	 * Backs the list view through the adapter; its order defines the positions that the print
	 * threads read with selectedPosition.
	 */
	private ArrayList<ItemListView> listImages= null;
	ProgressDialog progressDialog;
	int selectedPosition=0;
	int selectedPosition2=0;
	/**
	 * Error text composed on a worker thread just before handlerError is signalled, which then
	 * shows it.
	 */
	String mensaje="";
	private ListViewImagesAdapter adapter;
	private BluetoothAdapter bluetoothAdapter; 
	 /**
	  * Preferences file holding the printer settings; this class reads only its MAC entry.
	  */
	 public static final String CONFIG_IMPRESORA = "PRINTER";	    
	    /** Llave MAC */
	    public static final String MAC_IMPRESORA = "MAC";	    
	    /** Llave Etiqueta */
	    public static final String LABEL_IMPRESORA = "LABEL";
	    /** Llave Tipo Papel */
	    public static final String TIPO_PAPEL = "PAPEL";
	    /**
	     * One bit per pixel, set by convertArgbToGrayscale and indexed row by row.
	     */
	    BitSet dots;
	public String printerName = "";
	/**
	 * Holds the most recently started send thread; each call to Imprimiendo or ImprimiendoImagen
	 * replaces it.
	 */
	Thread splashTread;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.form_images);
		// The adapter and items are set before the click listener is attached, and addView needs
		// the inflated layout for its banner container.
		cargarImagenes();		
		setListenerListView();
		addView();		
	}
	
	 public void setListenerListView()
	    {
	    	ListView listView = findViewById(R.id.listViewImagesResources);	    	
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){	    		
	    	@Override
	          public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	          {	    		
				// The print thread reads this index through listImages.get, so it must be set
				// before imprimirImagen starts.
				selectedPosition=position;
	    	
		    	//Print Test		    	
			    SharedPreferences settings = getSharedPreferences(CONFIG_IMPRESORA, MODE_PRIVATE);
	            // If no printer was saved, the default is not a valid address, so getRemoteDevice
	            // throws inside the worker and the user sees the error dialog.
	            String printerMac = settings.getString(MAC_IMPRESORA, "-");            
				progressDialog = new ProgressDialog(FormImages.this, ProgressDialog.THEME_HOLO_LIGHT);
				progressDialog.setMessage("connecting.....");
				// The dialog stays up until handlerFinish or handlerError cancels it.
				progressDialog.show();
				imprimirImagen(printerMac);
	    		                               
	          }//End onItemClick	    	
	    	});
	              		 
	    }//End
	
	
	
	
	public void addView() {
		// The banner is added to the lypropaganda container and the ad request loads
		// asynchronously.
		adView = new AdView(this);
		 adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdSize(AdSize.BANNER);		
		LinearLayout ll = findViewById(R.id.lypropaganda);	
		ll.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	//cargarImagenes
	public void cargarImagenes() {		
		//Configuración de View
		ListView mListView= findViewById(R.id.listViewImagesResources);		
		// The adapter wraps this same list, so adding to it and calling notifyDataSetChanged
		// updates the view; the items below become positions 0 to 6.
		listImages = new ArrayList<ItemListView>();
		adapter = new ListViewImagesAdapter(FormImages.this, listImages, R.drawable.bluetooth, 0x2E65AD);
		mListView.setAdapter(adapter);
		Bitmap icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.ean8));
		icon= scaleBitmap(icon);		
		ItemListView itemListViewTemp= new ItemListView();
		
		itemListViewTemp.titulo= "Lineal Code";
		itemListViewTemp.subTitulo= "EAN 8";
		itemListViewTemp.imagen= icon;
		// icono is the raw resource opened when no file named by referencia exists in
		// Util.DirApp(), so a file placed there replaces the bundled image when printing.
		itemListViewTemp.icono=  R.raw.ean8;
		itemListViewTemp.referencia= "ean8.png";		
		listImages.add(itemListViewTemp);	
		adapter.notifyDataSetChanged();
		
		icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.ean13));
		icon= scaleBitmap(icon);		
		itemListViewTemp= new ItemListView();
		
		itemListViewTemp.titulo= "Lineal Code";
		itemListViewTemp.subTitulo= "EAN 13";
		itemListViewTemp.imagen= icon;
		itemListViewTemp.icono=  R.raw.ean13;
		itemListViewTemp.referencia= "ean13.png";		
		listImages.add(itemListViewTemp);	
		adapter.notifyDataSetChanged();
		
		
			icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.qrcode));
			icon= scaleBitmap(icon);		
			itemListViewTemp= new ItemListView();
			
			itemListViewTemp.titulo= "QR Code";
			itemListViewTemp.subTitulo= "QR Code";
			itemListViewTemp.imagen= icon;
			itemListViewTemp.icono=  R.raw.qrcode;
			itemListViewTemp.referencia= "qrcode.png";		
			listImages.add(itemListViewTemp);	
			adapter.notifyDataSetChanged();
						
		
			icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.datamatrix));
			icon= scaleBitmap(icon);		
			itemListViewTemp= new ItemListView();
			
			itemListViewTemp.titulo= "DataMatrix";
			itemListViewTemp.subTitulo= "DataMatrix";
			itemListViewTemp.imagen= icon;
			itemListViewTemp.icono=  R.raw.datamatrix;
			itemListViewTemp.referencia= "datamatrix.png";		
			listImages.add(itemListViewTemp);	
		
		
			icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.pdf417));
			icon= scaleBitmap(icon);		
			itemListViewTemp= new ItemListView();
			
			itemListViewTemp.titulo= "pdf417 Code";
			itemListViewTemp.subTitulo= "pdf417 Code";
			itemListViewTemp.imagen= icon;
			itemListViewTemp.icono=  R.raw.pdf417;
			itemListViewTemp.referencia= "pdf417.png";		
			listImages.add(itemListViewTemp);	
		
		
			icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.aztec));
			icon= scaleBitmap(icon);		
			itemListViewTemp= new ItemListView();
			
			itemListViewTemp.titulo= "aztec code";
			itemListViewTemp.subTitulo= "aztec code";
			itemListViewTemp.imagen= icon;
			itemListViewTemp.icono=  R.raw.aztec;
			itemListViewTemp.referencia= "aztec.png";		
			listImages.add(itemListViewTemp);	
		
		
			icon= BitmapFactory.decodeStream(getResources().openRawResource(R.raw.barcodee));
			icon= scaleBitmap(icon);		
			itemListViewTemp= new ItemListView();
			
			itemListViewTemp.titulo= "Bar code";
			itemListViewTemp.subTitulo= "Bar code";
			itemListViewTemp.imagen= icon;
			itemListViewTemp.icono=  R.raw.barcodee;
			itemListViewTemp.referencia= "barcodee.png";		
			listImages.add(itemListViewTemp);	
			// This final refresh also shows the items added above without their own notify call.
			adapter.notifyDataSetChanged();
	}//End cargarImagenes
	
	/**
	 * Scales so the longer side becomes 64 px; e.g. 200x100 gives 64x32, and 100x30 gives 64x19
	 * because integer division drops the fraction.
	 */
	private static Bitmap scaleBitmap(Bitmap bm) {
	    int longest;
	    if (bm.getWidth() > bm.getHeight()) {
	        // landscape
	        longest = bm.getWidth();
	    } else {
	        // portrait or square
	        longest = bm.getHeight();
	    }
	    // fit the longest side into 64 px, keeping the aspect ratio
	    bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * 64 / longest, bm.getHeight() * 64 / longest, true);
	    return bm;
	}
	
	/**
	 * Starts the CPCL label path by forwarding to print.
	 */
	public void printImagee(){
		 print();
	}
	
	
		
	public void print()
    {
		progressDialog = new ProgressDialog(FormImages.this, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setMessage("connecting...preparing......");
		progressDialog.show();
		SharedPreferences settings = getSharedPreferences(CONFIG_IMPRESORA, MODE_PRIVATE);
        String printerMac = settings.getString(MAC_IMPRESORA, "----------");            
        // printerName keeps the address that was used, or the dashes default when none is saved.
        printerName =printerMac;
		imprimirPrueba(printerMac);
    }
	
	
	//Imprimiendo
	public void Imprimiendo(final BluetoothSocket socket, final String textoImprimir) {
		// The thread waits on its own monitor for up to _splashTime ms; the finally block sends
		// whether the wait times out or is interrupted.
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized(this){
						
						// Wait given period of time before sending
						wait(_splashTime);					
					}					
				}catch(InterruptedException ex){
					// interrupted: send right away
				}
				finally {	
					try {
						OutputStream outStream = socket.getOutputStream();
				        // getBytes uses the platform default charset; the 1500 ms sleep gives the
				        // printer time before flush and close.
				        outStream.write(textoImprimir.getBytes());
				        sleep(1500);
				        outStream.flush();
				        outStream.close();
				        if(socket != null)
							socket.close();	
						// Any exception goes to the catch below instead, so handlerFinish is sent
						// only when the whole send succeeds.
						handlerFinish.sendEmptyMessage(0);	
					} catch (Exception e) {
						// Error al enviar datos: cerramos el socket y mostramos el motivo
						try {
							socket.close();
						} catch (Exception ex) {
						}
						mensaje = "Failed Print.";
						if (e.getMessage() != null)
							mensaje += "\n\nMotivo: " + e.getMessage();
						handlerError.sendEmptyMessage(0);
					}
				}
			}
		};	
		splashTread.start();
	}
	
	private void imprimirImagen(final String printerMac) 
	{
		Thread hilo = new Thread(new Runnable() {						
		public void run() {
				try
				{
					// Gives this worker thread a Looper, which it quits after reporting success.
					Looper.prepare();						
					// Obtiene adaptador bluetooth por defecto
					BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
					// Si el dispositivo no posee adaptador, el catch muestra el error ...
					if (adapter == null) throw new Exception("No Bluetooth adapter");
					// Si el Adaptador Bluetooth no esta activado, el catch muestra el error ...
					if (!adapter.isEnabled()) throw new Exception("Bluetooth is off");													
					// Throws for a malformed address, which the outer catch turns into the error
					// dialog.
					BluetoothDevice device = adapter.getRemoteDevice(printerMac);
					// Si no se puede obtener el dispositivo, terminamos ...
					if (device==null) return;
					// Obtenemos socket bluetooth-bluetooth
					BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					if(socket != null)
					{
						// Nos conectamos ... si falla, cerramos el socket antes del catch
						try {
							socket.connect();
						} catch (Exception e) {
							socket.close();
							throw e;
						}											
						Thread.sleep(1500);
						// The item supplies both the file name and the raw fallback id that
						// print_image2 opens.
						ItemListView itemListViewTemp= listImages.get(selectedPosition);
						// ImprimiendoImagen returns as soon as its thread starts; the image is
						// written on that thread after _splashTime, while this thread goes on to
						// signal handlerFinish about 500 ms later.
						ImprimiendoImagen(socket,  "",  itemListViewTemp.referencia, itemListViewTemp.icono);		        				                			
					}//End socket
					else
						handlerError.sendEmptyMessage(0);
					Thread.sleep(500);
					handlerFinish.sendEmptyMessage(0);	            		
					Looper.myLooper().quit();
				}catch(Exception ex) {
					String excepcion= ex.getMessage();
					mensaje= "Failed Print.";
					if(excepcion != null)
						mensaje += "\n\nMotivo: " + excepcion;
					handlerError.sendEmptyMessage(0);
				}
			}
		});							
		hilo.start();
	}	
	
	  /**
	   * Created with the activity on the main thread, so its messages run there and may touch the
	   * dialogs; worker threads signal it with an empty message.
	   */
	  private Handler handlerFinish = new Handler() {
          @Override
          public void handleMessage(Message msg) {
				if(progressDialog != null){
					progressDialog.cancel();
				}
          }
      };
      
      /**
       * Shows mensaje as last written, so a sender must set mensaje before sending the message.
       */
      private Handler handlerError = new Handler() {
          @Override
          public void handleMessage(Message msg) {
        	  	AlertDialog.Builder builder = new AlertDialog.Builder(FormImages.this);        	  	
				builder.setCancelable(false)
		        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {	
						dialog.cancel();
					}
				});
				// Get the AlertDialog from create()				
				AlertDialog dialog = builder.create();
				dialog.setMessage(mensaje);
				if(progressDialog != null){
					progressDialog.cancel();
				}	
				dialog.show();        	
          }
      };
      
      /**
       * Read by both send threads as the wait before writing.
       */
      protected int _splashTime = 4000; // wait before printing, in ms.

	public String readLogo(String imageFileName, int raw) {

		
		Bitmap bitmap = null;
	
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// RGB_565 has no alpha channel, so the PNG made from this bitmap is fully opaque.
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		
		byte[] imgByte = null;
		// Read Bitmap by file name, falling back to the raw resource
			InputStream fis = null;
			try {
				File file = new File(Util.DirApp(), imageFileName);
				if (file.exists()) {
					fis = new BufferedInputStream(new FileInputStream(file));
				} else {
					fis = getResources().openRawResource(raw);
				}
				bitmap = BitmapFactory.decodeStream(fis, new Rect(),bitmapFactoryOptions);
				fis.close();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
				imgByte = baos.toByteArray();
	
			} catch (Exception ex) {
				ex.printStackTrace();
				imgByte = null;
			}
		// Any read or decode failure leaves imgByte null and the method returns an empty string,
		// so the caller then sends no label data.
		if( imgByte == null ){
			return "";
		}

		String template = "";
		Bitmap bm = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
		// This is my label string template.
		template = template + "! 0 0 400 230 1" + "\r\n";
		
		// The result is a CPCL label: the header line, ParseBitmap's graphics data for the image
		// at 0,0, and a closing PRINT line.
		ParseBitmap parse = new ParseBitmap(bm);
		template = template + parse.ExtractGraphicsDataForCPCL(0, 0);

		template = template + "PRINT" + "\r\n\n";
		return template;
	}
	
	public void ImprimiendoImagen(final BluetoothSocket socket, final String textoImprimir, final String nameFile, final int idRaw) {
		// Same wait-then-send pattern as Imprimiendo, but the payload is raster data written by
		// print_image2 instead of text.
		splashTread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized(this){
						
						// Wait given period of time before sending
						wait(_splashTime);					
					}					
				}catch(InterruptedException ex){
					// interrupted: send right away
				}
				finally {	
					try {
						OutputStream outStream = socket.getOutputStream();
						print_image2(outStream, nameFile, idRaw);
				        sleep(1500);
				        outStream.flush();
				        outStream.close();
				        // handlerFinish is signalled only after the data has been flushed and the
				        // stream closed.
				        handlerFinish.sendEmptyMessage(0);
			        	if(progressDialog != null)
                        	progressDialog.dismiss();
				        if(socket != null)
							socket.close();	
					} catch (Exception e) {
						// Error al enviar datos: cerramos el socket y mostramos el motivo
						try {
							socket.close();
						} catch (Exception ex) {
						}
						mensaje = "Failed Print.";
						if (e.getMessage() != null)
							mensaje += "\n\nMotivo: " + e.getMessage();
						handlerError.sendEmptyMessage(0);
					}
				}
			}
		};	
		splashTread.start();
	}
	
	/**
	 * Decodes the image as RGB_565, then sends it through PNG and decodes it again with default
	 * options before printing. Read and write failures are printed and thrown on to the caller.
	 */
	private void print_image2(OutputStream os, String nameFile, int idRaw) throws Exception{
		Bitmap bitmap = null;
		
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;

		// Read Bitmap by file name, falling back to the raw resource
		InputStream fis = null;
		try {
			File file = new File(Util.DirApp(), nameFile);
			if (file.exists()) {
				fis = new BufferedInputStream(new FileInputStream(file));
			} else {
				fis = getResources().openRawResource(idRaw);
			}
			bitmap = BitmapFactory.decodeStream(fis, new Rect(),bitmapFactoryOptions);
			fis.close();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
			byte[] imgByte = baos.toByteArray();
			
			// The PNG round trip yields a bitmap decoded with default options, which is what
			// getPixelsSlow and convertArgbToGrayscale read.
			bitmap =  BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
			
		    // Fills dots from the same bitmap; printImage does its own thresholding from the pixel
		    // array.
		    convertArgbToGrayscale(bitmap, bitmap.getWidth(), bitmap.getHeight());
	   		printImage(os, bitmap);		
			
		} catch (Exception ex) {
			ex.printStackTrace();			
			throw ex;
		}		
	}
	
	/**
	 * Returns pixels as [row][column] with alpha forced to 0xFF, so shouldPrintColor never rejects
	 * them for transparency; e.g. 0x00FFFFFF becomes 0xFFFFFFFF and counts as white.
	 */
	private int[][] getPixelsSlow(Bitmap image2) {

	    int width = image2.getWidth();
	    int height = image2.getHeight();
	    int[][] result = new int[height][width];
	    for (int row = 0; row < height; row++) {
	        for (int col = 0; col < width; col++) {
	        	int grey = image2.getPixel(col, row);	        	
	            int red = (grey >> 16) & 0xFF;
	            int green = (grey >> 8) & 0xFF;
	            int blue = grey & 0xFF;
	            // alpha is forced to opaque
	            grey = (0xFF << 24) | (red << 16) | (green << 8) | blue;
	            
	            result[row][col] = grey;
	        }
	    }
	    return result;
	}
	/**
	 * Packs the 24 rows starting at sc in column pos into 3 bytes of 8 rows each, top row in the
	 * high bit; e.g. with sc 24, a dark pixel at row 26 sets bit 5 of byte 0, giving 0x20.
	 */
	private byte[] collectRow(int sc,int pos, int[][] pixels) { // print mode 1
		byte[] column = new byte[ 3];
		
		int yy = 0;
		for(int sliceRow=sc;sliceRow< sc+24 && yy < 3;sliceRow+=8,yy++) {
			byte slice = 0;
			for (int b = 0; b < 8; b++) {
				int pixelRow = sliceRow+ b;
				// rows past the bottom of the image stay blank
				if (pixelRow < pixels.length) {
					int v = shouldPrintColor(pixels[pixelRow][pos]) ? 1 : 0;
					slice |= v << (7 - b);
				}
			}

			column[yy] = slice;
		}

		return column;
	}

	/**
	 * Sets bit k = row * width + column for each pixel whose weighted gray is under 55; pure red
	 * 255,0,0 gives 76 and stays clear. A failing getPixel ends the scan and keeps the bits set so
	 * far.
	 */
	private void convertArgbToGrayscale(Bitmap bmpOriginal, int width, int height) {
	    int pixel;
	    int k = 0; 
	    dots = new BitSet();
	    for (int i = 0; i < height; i++) {
	      for (int j = 0; j < width; j++) {
	    	try{
	    		pixel = bmpOriginal.getPixel(j, i);	    	    	    	
	    	    int gray = (int)(Color.red(pixel) * 0.299 + Color.green(pixel) * 0.587 + Color.blue(pixel) * 0.114);
	    		
	    		if (gray < 55) {
	    		dots.set(k); 
	        	}

	            k++;
	        
	    	}catch(Exception ex){
	    		return;
	   	  	}
	      }
	    }
	}
	/**
	 * Writes the image as bands 24 rows high: each band is the bit-image command, the width in two
	 * bytes, then 3 bytes per column from collectRow and a line feed. The last band is padded with
	 * blank rows when the height is not a multiple of 24.
	 */
	private void printImage(OutputStream os, Bitmap image) throws Exception{
		
	    int[][] pixels = getPixelsSlow(image);	
	    os.write(PrinterCommands.SET_LINE_SPACING_24);

        for (int sc = 0; sc < pixels.length; sc += 24) {
        	 os.write(PrinterCommands.SELECT_BIT_IMAGE_MODE);
		        // width in dots: low byte, then high byte
				int nL = (pixels[sc].length & 0xFF);
				int nH = ((pixels[sc].length & 0xFF00) >> 8);
				byte[] PARAM1 = { (byte) nL, (byte) nH };

			os.write(PARAM1);
			for (int i = 0; i < pixels[sc].length; i++) {
			// Print bits
				os.write(collectRow(sc,i, pixels));
			}
			os.write(PrinterCommands.FEED_LINE);
    }
	// Switches to the wider line spacing and feeds three more lines after the image.
	os.write(PrinterCommands.SET_LINE_SPACING_30);
	os.write(PrinterCommands.FEED_LINE2);
	os.write(PrinterCommands.FEED_LINE2);
	os.write(PrinterCommands.FEED_LINE2);
	}

	/**
	 * A pixel prints only when it is opaque and its weighted luminance is below 127; e.g.
	 * 100,100,100 gives 100 and prints, while white gives 255 and does not.
	 */
	private static boolean shouldPrintColor(int col) {
		int alpha = (col>>24) & 0xFF;
		if( alpha != 0xFF ) {
			return false;
		}
		int threshold = 127;
		int r, g, b, luminance;
		r = (col >> 16) & 0xff;
		g = (col >> 8) & 0xff;
		b = col & 0xff;
		luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);
		return luminance < threshold;
	}
	
	
	/**
	 * CRLF line ending, the same one the label template uses.
	 */
	public static String enter(){
 		return "\r\n";
 	}

		
	/**
	 * Connects on a worker thread like imprimirImagen, then builds the label with readLogo on this
	 * thread and passes it to Imprimiendo; any failure sets mensaje and goes to handlerError.
	 */
	private void imprimirPrueba(final String printerMac) 
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
					if (adapter == null) throw new Exception("No Bluetooth adapter");
					if (!adapter.isEnabled()) throw new Exception("Bluetooth is off");
					BluetoothSocket socket = adapter.getRemoteDevice(printerMac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					try {
						socket.connect();
					} catch (Exception e) {
						socket.close();
						throw e;
					}
					ItemListView itemListViewTemp = listImages.get(selectedPosition);
					Imprimiendo(socket, readLogo(itemListViewTemp.referencia, itemListViewTemp.icono));
				} catch (Exception ex) {
					mensaje = "Failed Print.";
					if (ex.getMessage() != null)
						mensaje += "\n\nMotivo: " + ex.getMessage();
					handlerError.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	
}

/*
 * A plain holder with public fields and no logic: the screens fill it, and the adapters read
 * titulo, subTitulo and imagen.
 */
package co.com.ObdaZo;

import android.graphics.Bitmap;

/**
 * One row of the app's lists: a printer, a sample or a file, and for images the bitmap shown and
 * the file name and raw resource that are printed.
 */
public class ItemListView {
	public String titulo;
	public String subTitulo;
	public String referencia;
	public String extension;
	public Bitmap imagen;
	/** Raw resource id of the bundled image. */
	public int icono;
}

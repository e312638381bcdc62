/*
 * Gives the app's file folder; the result of mkdirs is not checked, so the folder may still be
 * missing.
 */
package co.com.ObdaZo;

import android.os.Environment;

import java.io.File;

public class Util {

	/** The app's own folder on external storage, made if missing. */
	public static File DirApp() {
		File dir = new File(Environment.getExternalStorageDirectory(), "ObdaZo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}

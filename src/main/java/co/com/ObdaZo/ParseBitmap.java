/*
 * Builds CPCL graphics from a kept bitmap. Each call reads every pixel again, so a bitmap changed
 * between calls gives new data.
 */
package co.com.ObdaZo;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into CPCL graphics: one bit a pixel, set where the pixel is dark.
 */
public class ParseBitmap {
	private Bitmap bitmap;

	public ParseBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * The CPCL expanded-graphics command "EG width height x y data" for the bitmap at (x, y):
	 * width in bytes a row, height in rows, data in hex, row by row, the leftmost pixel in the
	 * top bit and each row padded to whole bytes. A pixel whose luminance is below 127 is a dot.
	 */
	public String ExtractGraphicsDataForCPCL(int x, int y) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Rounds up to whole bytes: a width of 10 gives (10 + 7) / 8 = 2 bytes.
		int bytesPerRow = (width + 7) / 8;
		StringBuilder data = new StringBuilder();
		for (int row = 0; row < height; row++) {
			for (int b = 0; b < bytesPerRow; b++) {
				int value = 0;
				// The second bound stops at the last pixel, so the padding bits of the final byte
				// stay 0, which prints no dot.
				for (int bit = 0; bit < 8 && b * 8 + bit < width; bit++) {
					int pixel = bitmap.getPixel(b * 8 + bit, row);
					// Weighted grey: an RGB grey of 100 gives 100, a dot, and a grey of 160 gives
					// 160, no dot.
					int luminance = (int) (0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel));
					if (luminance < 127) {
						// Dark pixels at 0, 2 and 9 in a 10-wide row give the bytes A0 and 40.
						value |= 0x80 >> bit;
					}
				}
				data.append(String.format("%02X", value));
			}
		}
		return "EG " + bytesPerRow + " " + height + " " + x + " " + y + " " + data + "\r\n";
	}
}

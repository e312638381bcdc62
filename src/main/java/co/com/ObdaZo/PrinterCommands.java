/*
 * Constant byte arrays that the screens write as they are. FEED_LINE and FEED_LINE2 hold the same
 * single line feed (10). The arrays are shared and mutable, so they must not be changed.
 */
package co.com.ObdaZo;

/**
 * ESC/POS commands that the print screens send.
 */
public class PrinterCommands {
	/** ESC * 33: 24-dot double-density bit image; the width follows as nL nH. */
	public static final byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33};
	/** ESC 3 24: line spacing of 24 dots, one image band. */
	public static final byte[] SET_LINE_SPACING_24 = {0x1B, 0x33, 24};
	/** ESC 3 30: the usual line spacing for text. */
	public static final byte[] SET_LINE_SPACING_30 = {0x1B, 0x33, 30};
	public static final byte[] FEED_LINE = {10};
	public static final byte[] FEED_LINE2 = {10};
}

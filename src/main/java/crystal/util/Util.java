/*
 * Stream, text, XML and file helpers, plus the date format used to save dates as text. Streams
 * passed in stay open for the caller to close, while copyFile opens and closes its own.
 */
package crystal.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class Util {

	/**
	 * Date and time to the millisecond, used to save and restore dates as text. Not thread-safe.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormat(
			Constants.DD_MM_YYYY_HH_MM_SS_SSS_A);

	/**
	 * Held once, so Charset.forName is not looked up on every conversion.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Reads the stream to its end. length is the expected size (a negative length means unknown)
	 * and only sizes the buffer; the stream is not closed.
	 */
	public static byte[] ReadToEOF(InputStream in, long length) throws IOException {
		// The expected length only presizes the buffer. A length of zero, a negative one or one
		// too large for an int falls back to 4096, and the stream is read to -1 whatever the
		// length says.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 && length < Integer.MAX_VALUE ? (int) length : 4096);
		byte[] buffer = new byte[4096];
		// A read may return fewer bytes than the buffer holds, so only the first read bytes are
		// written.
		for (int read; (read = in.read(buffer)) != -1;) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * The bytes as UTF-8 text.
	 */
	public static String getStringFromByteArray(byte[] data) {
		return new String(data, UTF_8);
	}

	/**
	 * Parses an XML stream into a DOM document.
	 */
	public static Document ReadDocument(InputStream in) throws Exception {
		// A new factory is made per call. It is not namespace-aware by default, so elements are
		// seen by their qualified names.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/**
	 * Copies source over destination, creating the destination's folder. Failures are logged
	 * and give false.
	 */
	public static boolean copyFile(File source, File destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			File parent = destination.getParentFile();
			if (parent != null)
				parent.mkdirs();
			in = new FileInputStream(source);
			out = new FileOutputStream(destination);
			FileTypeHelper.copyFile(in, out);
			// Closed inside the try, so a failure while flushing on close counts as a failed copy.
			// out is then set to null so the finally block does not close it twice.
			out.close();
			out = null;
			return true;
		} catch (IOException e) {
			Log.e("Util", "Unable to copy " + source + " to " + destination, e);
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}

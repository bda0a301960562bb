/*
 * Zips a folder tree into one file. zip opens the output, and addFolder walks the tree depth
 * first, naming each entry by its path under the root.
 */
package crystal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Writes every file under folder, at any depth, into zipFile with paths relative to folder
	 * ("databases/Log.db"). The zip file itself is skipped should it lie inside folder.
	 */
	public static void zip(File folder, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			addFolder(out, folder, "", zipFile);
		} finally {
			// Closing the ZipOutputStream writes the zip's central directory; the file cannot be
			// read without it.
			out.close();
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String path, File zipFile) throws IOException {
		File[] files = folder.listFiles();
		// listFiles gives null for a plain file or an unreadable folder, which then adds nothing.
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				// Folders add no entries of their own, so an empty folder leaves no trace in the
				// zip.
				addFolder(out, file, path + file.getName() + "/", zipFile);
			} else if (!file.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
				out.putNextEntry(new ZipEntry(path + file.getName()));
				InputStream in = new FileInputStream(file);
				try {
					FileTypeHelper.copyFile(in, out);
				} finally {
					in.close();
				}
				// Each entry is closed before the next putNextEntry.
				out.closeEntry();
			}
		}
	}
}

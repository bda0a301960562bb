/*
 * Static helpers for file paths, MIME types and app storage on Android. getMimeType asks the
 * platform MimeTypeMap for the extension that getExtension yields and falls back to a fixed table;
 * getIntentForFile uses it to build a viewer chooser. getRootPath makes a folder named by the
 * app_name string under external storage and marks it with .nomedia. getFileInRoot and copyAssets
 * place files beneath that folder, and copyAssets streams the data through copyFile.
 */
package crystal.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import crystal.android.library.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;

public class FileTypeHelper {
	
	/**
	 * The URL is lower-cased first, so both the platform lookup and the fallback table compare
	 * lower-case extensions; an extension known to neither gives null.
	 */
	public static String getMimeType(String url) {
		url = url.toLowerCase();
		String type = null;
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		
		String extension = getExtension(url);
		type = mime.getMimeTypeFromExtension(extension.toLowerCase());

		// Consulted only when the platform map returns null or empty, so its entries never
		// override the platform's answer.
		if (type == null || type.length() == 0) {
			if (extension.equals("png")) {
				type = "image/png";
			} else if (extension.equals("jpg") || extension.equals("jpeg")) {
				type = "image/jpeg";
			} else if (extension.equals("gif")) {
				type = "image/gif";
			} else if (extension.equals("bmp")) {
				type = "image/bmp";
			} else if (extension.equals("tiff")) {
				type = "image/tiff";
			} else if (extension.equals("mp3")) {
				type = "audio/mp3";
			} else if (extension.equals("wav")) {
				type = "audio/wav";
			} else if (extension.equals("mp4")) {
				type = "video/mp4";
			} else if (extension.equals("3gp")) {
				type = "video/3gp";
			} else if (extension.equals("avi")) {
				type = "video/avi";
			} else if (extension.equals("wmv")) {
				type = "video/wmv";
			}
		}

		return type;
	}
	
	/**
	 * A content Uri is resolved through the _data column of its first row, and a file Uri through
	 * its path. A null cursor, a missing column, an empty result or any other scheme all end in
	 * null.
	 */
	public static String getPath(Context context, Uri uri) throws URISyntaxException {
        
		if ("content".equalsIgnoreCase(uri.getScheme())) {
	        String[] projection = { "_data" };
	        Cursor cursor = null;
	
	        try {
	            cursor = context.getContentResolver().query(uri, projection, null, null, null);
	            int column_index = cursor.getColumnIndexOrThrow("_data");
	            if (cursor.moveToFirst()) {
	                return cursor.getString(column_index);
	            }
	        } catch (Exception e) {
	        	// Eat it
	        } finally {
	            if (cursor != null) {
	                cursor.close();
	            }
	        }
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
		    return uri.getPath();
		}
	
        return null;
    }
	
	/**
	 * When the platform parser yields nothing, the text after the last dot is used instead; with
	 * no dot, lastIndexOf gives -1 and the whole lower-cased string is returned.
	 */
	public static String getExtension(String url) {
		url = url.toLowerCase();
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension == null || extension.length() == 0) {
			extension = url.substring(url.lastIndexOf('.') + 1);
		}
		return extension;
	}

	/**
	 * The name must contain a dot, since substring(0, -1) throws; for "dir/a.b.txt" the result is
	 * "a.b", as only the last extension is cut.
	 */
	public static String getFileNameWithoutExtension(String path) {
		File file = new File(path);
		String fileName = file.getName();
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}

    public static File getParentFolder(String path) {
        return new File(path).getParentFile();
    }

	/**
	 * The MIME type comes from the file name alone, so a file whose extension neither lookup knows
	 * is sent with a null type.
	 */
	public static Intent getIntentForFile(File downloadPath) {
		Uri filepath = Uri.fromFile(downloadPath);
    	Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
    	openFileIntent.setDataAndType(filepath, FileTypeHelper.getMimeType(downloadPath.getName()));
    	openFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return Intent.createChooser(openFileIntent, "Select Viewer");
	}

	/**
	 * Runs on every call; mkdirs and the .nomedia check do nothing once the folder and marker
	 * exist, so callers may call it repeatedly.
	 */
	public static File getRootPath(Context context) {
		String rootFolderName = context.getString(R.string.app_name);
		File rootFolder = new File(Environment.getExternalStorageDirectory(), rootFolderName);
		rootFolder.mkdirs();
		checkAndCreateNoMediaFile(rootFolder);
		return rootFolder;
	}
	
	/**
	 * Creates the parent directories of nested relative paths such as "img/a.png" so an output
	 * stream can be opened at once; the file itself is not created.
	 */
	public static File getFileInRoot(Context context, String path) {
		File file = new File(getRootPath(context), path);
		file.getParentFile().mkdirs();
		return file;
	}
	
	private static void checkAndCreateNoMediaFile(File dir) {
		// For pictures and videos in the folder don't show up on the gallery
		File nomedia = new File(dir, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (Exception e) {
				Log.e("No_Media", "Failed to create .nomedia");
			}
		}
	}

	/**
	 * On IOException it logs and closes whichever stream is still open, so the caller gets no
	 * failure signal and may be left with a partial file.
	 */
	public static void copyAssets(Context context, String assetPath, String sdCardFileName) {
		
		AssetManager assetManager = context.getAssets();
		
		InputStream in = null;
		OutputStream out = null;
		
	    try {
	        in = assetManager.open(assetPath);
	        File outFile = getFileInRoot(context, sdCardFileName);
	        out = new FileOutputStream(outFile);
	        copyFile(in, out);
	        // Each stream is set to null after closing so the catch block does not close it a
	        // second time.
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    } catch(IOException e) {
	        Log.e("tag", "Failed to copy asset file: " + assetPath, e);
	        try {
	            if (in != null) in.close();
	        } catch (IOException ignored) {
	        }
	        try {
	            if (out != null) out.close();
	        } catch (IOException ignored) {
	        }
	    }
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, which is left to
	 * the caller.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

	/**
	 * Recurses depth-first so every directory is emptied before its own delete; results of delete
	 * are ignored.
	 */
	public static void deleteAll(File path) {
	    // Only directories have children to remove first
	    if (path.isDirectory()) {
	        for (File child : path.listFiles()) {
	            if (child.isDirectory()) {
	            	deleteAll(child);
	            } else {
	                child.delete();
	            }
	        }
	    }
	    path.delete();
	}
}

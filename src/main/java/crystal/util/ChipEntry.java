package crystal.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Describes an entry by its text and an Image, which carries a bitmap, drawable or resource id.
 */
public interface ChipEntry {
	static class Image {
		public Bitmap icon;
		public Drawable drawable;
		public int resId;
	}
	
	String getText();

	Image getPhoto(Resources r);
}

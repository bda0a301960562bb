/*
 * Caches child view lookups per row. getViewHolder attaches one holder to a row through its tag,
 * and getView fills a SparseArray from findViewById the first time each id is used. A row whose
 * tag holds anything else has that tag replaced.
 */
package crystal.util;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of a row, found by id, so a recycled row is not searched again. The
 * holder is kept as the row's tag.
 */
public class ViewHolderMap {

	private final View view;
	private final SparseArray<View> views = new SparseArray<View>();

	private ViewHolderMap(View view) {
		this.view = view;
	}

	/**
	 * The holder kept in the view's tag, made and stored there on the first call.
	 */
	public static ViewHolderMap getViewHolder(View view) {
		Object tag = view.getTag();
		if (tag instanceof ViewHolderMap)
			return (ViewHolderMap) tag;
		ViewHolderMap holder = new ViewHolderMap(view);
		view.setTag(holder);
		return holder;
	}

	/**
	 * The child with the id, or null when the row has none.
	 */
	public View getView(int id) {
		View child = views.get(id);
		if (child == null) {
			child = view.findViewById(id);
			// A missing child is stored as null, so the next call searches again; found children
			// come from the array without a search.
			views.put(id, child);
		}
		return child;
	}

	public TextView getTextView(int id) {
		// The cast throws ClassCastException when the id names a view of another type.
		return (TextView) getView(id);
	}

	public ImageView getImageView(int id) {
		return (ImageView) getView(id);
	}
}

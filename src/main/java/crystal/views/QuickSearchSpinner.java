/*
 * Spinner that opens a searchable dialog in place of its normal drop-down, and can offer a row for
 * creating a new item when the typed text matches nothing. setAdapter accepts only a Filterable
 * adapter. performClick builds a QuickSearchDialog that shows that adapter through DropDownAdapter
 * and refilters it on every keystroke, storing the text in mFilterText, which QuickAddAdapter
 * reads to decide whether to show the new-item row. Picking a row clears the filter, and once
 * filtering completes setCurrentItem maps the picked object back to a position. Cancelling clears
 * the filter and restores the position held when the dialog opened.
 */
package crystal.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import crystal.android.library.R;

import java.util.List;

public class QuickSearchSpinner extends Spinner {

  private Filterable adapter;
  /**
   * Search text typed in the open dialog; it is reset to empty before the refilter that follows a
   * pick or a cancel.
   */
  private String mFilterText = "";

  public QuickSearchSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean performClick() {
    // With no adapter set, no dialog opens and the click is reported as unhandled.
    if (adapter == null)
      return false;

    QuickSearchDialog dialog = new QuickSearchDialog(getContext());
    dialog.show();
    // The layout is set after show(): the dialog is as wide as its content and as tall as the
    // screen.
    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
    return true;
  }

  @Override
  public void setAdapter(SpinnerAdapter adapter) {
    // The dialog filters through this adapter, so it must be Filterable and must supply a filter.
    if (!(adapter instanceof Filterable))
      throw new IllegalArgumentException("adapter should implement Filterable");
    this.adapter = (Filterable) adapter;

    if (this.adapter.getFilter() == null)
      throw new IllegalArgumentException("getFilter() cannot return null");

    super.setAdapter(adapter);
  }

  public String getFilterText() {
    return mFilterText;
  }

  /**
   * Called with the object picked in the dialog, after the search text has been cleared.
   */
  protected void setCurrentItem(final Object currentItem) {
    if (getAdapter() instanceof QuickAddAdapter) {
      QuickAddAdapter adapter = (QuickAddAdapter) getAdapter();

      // The placeholder row was picked, so it becomes a real item: it is appended unless
      // onAddNewItem returns true, and addNewItem is told of it. The placeholder is then dropped,
      // so the next search creates a fresh one.
      if (currentItem == adapter.dummy) {
        if (!onAddNewItem(adapter.dummy)) {
          adapter.add(adapter.dummy);
        }
        adapter.addNewItem(adapter.dummy);
        adapter.dummy = null;
        // Filtering is asynchronous, so selection waits for the listener; by then positions refer
        // to the full list, which now holds the new item.
        adapter.getFilter().filter("", new Filter.FilterListener() {
          @Override
          public void onFilterComplete(int count) {
            setCurrentItemInternal(currentItem);
          }
        });
        return;
      }
    }

    setCurrentItemInternal(currentItem);
  }

  /**
   * Hook for subclasses: returning true means the subclass has stored the item itself, so it is
   * not added to the adapter. addNewItem runs either way.
   */
  protected boolean onAddNewItem(Object dummy) {
    return false;
  }

  /**
   * Linear search for the first position whose item matches by isEqual; a null item or no match
   * leaves the selection unchanged.
   */
  private void setCurrentItemInternal(Object currentItem) {
    if (currentItem != null) {
      int currentSelection = -1;
      for (int i = 0; i < getAdapter().getCount(); i++) {
        if (isEqual(currentItem, getAdapter().getItem(i))) {
          currentSelection = i;
          break;
        }
      }

      if (currentSelection != -1)
        setSelection(currentSelection);
    }
  }

  /**
   * Override to match by something other than equals; currentItem is never null here.
   */
  protected boolean isEqual(Object currentItem, Object item) {
    return currentItem.equals(item);
  }

  /**
   * ArrayAdapter that shows an extra row at position 0 for creating an item from the search text,
   * and real items shift down by one while it is shown. The spinner reference is how it reads the
   * current search text.
   */
  public static abstract class QuickAddAdapter<T> extends ArrayAdapter<T> {

    private QuickSearchSpinner spinner;
    private T dummy;
    private LayoutInflater inflater;

    public QuickAddAdapter(QuickSearchSpinner spinner, Context context, int textViewResourceId, List<T> objects) {
      super(context, textViewResourceId, objects);
      this.spinner = spinner;
      inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
      // Example: with search "kiwi" and a filtered list of "apple" and "banana", isFilter is true,
      // so the count is 3 with the placeholder at 0.
      return superCount() + (isFilter() ? 1 : 0);
    }

    private int superCount() {
      return super.getCount();
    }

    /**
     * True only when the search text is non-empty and no item in the currently filtered list has a
     * toString equal to it, ignoring case. An exact match hides the new-item row.
     */
    public boolean isFilter() {
      if (spinner.getFilterText().length() != 0) {
        for (int i = 0; i < superCount(); i++) {
          T item = superGetItem(i);
          if (item.toString().equalsIgnoreCase(spinner.getFilterText()))
            return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public T getItem(int position) {
      // Position 0 is the placeholder, created once via createNewItem and reused until
      // setCurrentItem clears it; its text is refreshed from the trimmed search on each call.
      // Other positions move down one, so getItem(2) returns base item 1.
      if (isFilter()) {
        if (position == 0) {
          if (dummy == null) {
            dummy = createNewItem();
          }
          setFilterText(dummy, spinner.getFilterText().trim());
          return dummy;
        } else {
          position--;
        }
      }
      return superGetItem(position);
    }

    private T superGetItem(int position) {
      return super.getItem(position);
    }

    @Override
    public int getViewTypeCount() {
      return isFilter() ? 2 : 1;
    }

    @Override
    public int getItemViewType(int position) {
      // View type 1 marks the placeholder, which exists only while isFilter is true.
      return position == 0 && isFilter() ? 1 : 0;
    }

    public abstract void setFilterText(T dummy, String filterText);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      return super.getView(position, convertView, parent);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
      T item = getItem(position);
      if (getItemViewType(position) == 1) {
        convertView = getNewItemView(inflater, item, convertView, parent);
      } else {
        // DropDownAdapter reports a single view type, so the ListView may pass in a recycled
        // new-item view. A LinearLayout convertView is discarded rather than reused. The row
        // layout must have a CheckedTextView root, whose check mark is removed.
        convertView = super.getDropDownView(position, (convertView instanceof LinearLayout ? null : convertView), parent);
        CheckedTextView text = (CheckedTextView) convertView;
        text.setCheckMarkDrawable(null);
      }
      return convertView;
    }

    protected abstract View getNewItemView(LayoutInflater inflater, T item, View convertView, ViewGroup parent);

    public abstract void addNewItem(T dummy);

    public abstract T createNewItem();
  }

  /**
   * Presents the spinner's adapter to the dialog's ListView, drawing every row (getView included)
   * with the drop-down view; a missing adapter reads as empty. Enabled state comes from the
   * wrapped adapter only when it is also a ListAdapter; otherwise every row is enabled.
   */
  private static class DropDownAdapter implements ListAdapter, SpinnerAdapter {
    private SpinnerAdapter mAdapter;
    private ListAdapter mListAdapter;

    public DropDownAdapter(SpinnerAdapter adapter) {
      mAdapter = adapter;
      if (adapter instanceof ListAdapter) {
        mListAdapter = (ListAdapter) adapter;
      }
    }

    @Override
    public int getCount() {
      return mAdapter == null ? 0 : mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
      return mAdapter == null ? null : mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
      return mAdapter == null ? -1 : mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return getDropDownView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return (mAdapter == null) ? null : mAdapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
      return mAdapter != null && mAdapter.hasStableIds();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      if (mAdapter != null) {
        mAdapter.registerDataSetObserver(observer);
      }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      if (mAdapter != null) {
        mAdapter.unregisterDataSetObserver(observer);
      }
    }

    @Override
    public boolean areAllItemsEnabled() {
      ListAdapter adapter = mListAdapter;
      if (adapter != null) {
        return adapter.areAllItemsEnabled();
      } else {
        return true;
      }
    }

    @Override
    public boolean isEnabled(int position) {
      ListAdapter adapter = mListAdapter;
      if (adapter != null) {
        return adapter.isEnabled(position);
      } else {
        return true;
      }
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }
  }

  /**
   * Inner dialog that reads and writes the spinner's adapter, selection and filter text directly.
   */
  public class QuickSearchDialog extends Dialog implements TextWatcher, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    private EditText editSearch;
    private DropDownAdapter dropDownAdapter;
    private ListView list;
    private int currentSelection;
    private Filter filter;
    private boolean isCancel = true;

    public QuickSearchDialog(Context context) {
      super(context, R.style.DialogTheme);
      // requestFeature has to come before setContentView, or Android throws.
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.quick_search_spinner_popup);
      list = (ListView) findViewById(R.id.list);
      editSearch = (EditText) findViewById(R.id.editSearch);

      dropDownAdapter = new DropDownAdapter((SpinnerAdapter) adapter);
      list.setAdapter(dropDownAdapter);

      // Position when the dialog opens, restored if it is cancelled.
      currentSelection = getSelectedItemPosition();

      filter = adapter.getFilter();

      editSearch.addTextChangedListener(this);
      list.setOnItemClickListener(this);
      setOnDismissListener(this);

      editSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          }

        }
      });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      mFilterText = s.toString();
      // mFilterText is set before filtering, so QuickAddAdapter sees the new text when the list
      // redraws.
      filter.filter(s, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The item is read before the filter is cleared, because the position refers to the filtered
      // list. Setting isCancel to false stops onDismiss from restoring the old selection.
      final Object currentItem = dropDownAdapter.getItem(position);
      isCancel = false;

      mFilterText = "";
      filter.filter("", new Filter.FilterListener() {
        @Override
        public void onFilterComplete(int finalCount) {
          setCurrentItem(currentItem);
          dismiss();
        }
      });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // Dismissed without a pick: the search is cleared, and after the refilter the position
      // captured on opening is restored.
      if (isCancel) {
        mFilterText = "";
        filter.filter("", new Filter.FilterListener() {
          @Override
          public void onFilterComplete(int finalCount) {
            if (currentSelection != AdapterView.INVALID_POSITION) {
              setSelection(currentSelection);
            }
          }
        });
      }
    }

  }

}

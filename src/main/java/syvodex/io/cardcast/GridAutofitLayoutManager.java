package syvodex.io.cardcast;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

/**
 * Derives the span count from the space available divided by a fixed column width.
 */
public class GridAutofitLayoutManager extends GridLayoutManager {

  /**
   * The pixel column width.
   */
  private int mColumnWidth;
  /**
   * The column width has changed.
   */
  private boolean mColumnWidthChanged = true;

  /**
   * Creates a vertical GridLayoutManager
   *
   * @param context     Current context, will be used to access resources.
   * @param columnWidth The maximum column width to use.
   */
  public GridAutofitLayoutManager(Context context, int columnWidth) {
    /* Initially set spanCount to 1, will be changed automatically later. */
    super(context, 1);
    // A non-positive width falls back to 100dp, for example 200 px at density 2.0.
    columnWidth = checkedColumnWidth(context, columnWidth);
    setColumnWidth(columnWidth);
  }

  /**
   * @param context          Current context, will be used to access resources.
   * @param columnWidth      The maximum column width to use.
   * @param orientation      Layout orientation. Should be {@link #HORIZONTAL} or {@link
   *                         #VERTICAL}.
   * @param reverseLayout    When set to true, layouts from end to start.
   */
  public GridAutofitLayoutManager(Context context, int columnWidth, int orientation,
      boolean reverseLayout) {
    super(context, 1, orientation, reverseLayout);
    columnWidth = checkedColumnWidth(context, columnWidth);
    setColumnWidth(columnWidth);
  }

  private int checkedColumnWidth(Context context, int columnWidth) {
    if (columnWidth <= 0) {
      /* Set default columnWidth value (100dp here). */
      columnWidth = (int) TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
    }
    return columnWidth;
  }

  /**
   * Sets the desired column width in pixels.
   *
   * @param columnWidth The column width to use.
   */
  private void setColumnWidth(int columnWidth) {
    // Setting the same width again does not force a recount.
    if (columnWidth > 0 && columnWidth != mColumnWidth) {
      mColumnWidth = columnWidth;
      mColumnWidthChanged = true;
    }
  }

  @Override
  public int findFirstCompletelyVisibleItemPosition() {
    return super.findFirstCompletelyVisibleItemPosition();
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    final int width = getWidth();
    final int height = getHeight();

    // Waits until the view has been measured, since a size of 0 would give no usable count. The
    // count is recomputed only after the column width changes; a later change in view size alone
    // keeps the old count.
    if (mColumnWidthChanged && mColumnWidth > 0
        && width > 0 && height > 0) {
      int totalSpace;
      if (getOrientation() == VERTICAL) {
        totalSpace = width - getPaddingRight() - getPaddingLeft();
      } else {
        totalSpace = height - getPaddingTop() - getPaddingBottom();
      }
      // For example, 1080 px of space with 300 px columns gives 3 spans. max(1) keeps one span
      // when a column is wider than the space.
      int spanCount = Math.max(1, totalSpace / mColumnWidth);
      setSpanCount(spanCount);
      mColumnWidthChanged = false;
    }
    super.onLayoutChildren(recycler, state);
  }
}

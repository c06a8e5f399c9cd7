package com.torvenia.o2player.widget;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class DragFloatViewCreator implements DragSortListView.FloatViewManager {
	private ListView listView;
	private Bitmap dragBitmap;
	private ImageView floatView;

	private int backgroundColor = Color.BLACK;

	public DragFloatViewCreator(ListView listView) {
		this.listView = listView;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	/**
	 * This simple implementation creates a bitmap copy of the list item
	 * currently being dragged.
	 *
	 * @param position
	 *            The position of item to drag.
	 * @return The bitmap used to represent the drag-view.
	 */
	@Override
	public View onCreateFloatView(int position) {
		// Turns the adapter position into a child index. For example, position 10 with 1 header
		// and first visible position 8 gives child 3. An item that is off screen gives null, so no
		// float view is made.
		View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());

		if (v == null) {
			return null;
		}

		// The pressed state is cleared before the snapshot so the highlight is not captured.
		v.setPressed(false);

		// Create a copy of the drawing cache so that it does not get recycled
		// by the framework when the list tries to clean up memory
		v.setDrawingCacheEnabled(true);
		dragBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);

		// One ImageView is reused across drags. Only the bitmap is replaced each time.
		if (floatView == null) {
			floatView = new ImageView(listView.getContext());
		}
		floatView.setBackgroundColor(backgroundColor);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(dragBitmap);
		floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

		return floatView;
	}

	/**
	 * This does nothing
	 */
	@Override
	public void onDragFloatView(View view, Point p, Point touch) {
		// do nothing
	}

	/**
	 * Releases the bitmap of the float view.
	 */
	@Override
	public void onDestroyFloatView(View view) {
		// make sure to recycle the bitmap
		// null out all other refs to it
		((ImageView) view).setImageDrawable(null);
		// This assumes onCreateFloatView returned a view, so dragBitmap is not null at this point.
		dragBitmap.recycle();
		dragBitmap = null;
	}
}

/*
 * Adapts a list of TrackInfo items to rows that show the item's uri as the title and, on the first
 * row of each section, a catalog header holding the item's album-art string. A row's section is
 * the character code of the first character of that album-art string, and getView compares the
 * row's position with getPositionForSection to decide whether it starts a section. A null list
 * gives a count of zero, but getItem and getView still index into it.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;

import java.util.List;

public class IndexedListAdapter extends BaseAdapter implements SectionIndexer {

	private Context context;
	private List<TrackInfo> items = null;

	public IndexedListAdapter(Context context, List<TrackInfo> list) {
		this.context = context;
		this.items = list;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static final class ViewHolder {
		TextView catalogText;
		TextView titleText;
		ImageView arrowIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TrackInfo item = items.get(position);
		ViewHolder vh = null;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_group_member_item, null);
			vh.titleText = (TextView) convertView.findViewById(R.id.title);
			vh.catalogText = (TextView) convertView.findViewById(R.id.catalog);
			vh.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_right_arrow);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		int section = getSectionForPosition(position);
		// Only the first row whose uppercased album-art initial matches shows the header; for
		// example items "Alpha", "Apex", "Beta" give section 65 for rows 0 and 1, so only row 0
		// shows "Alpha" as a header, and row 2 starts section 66.
		if (position == getPositionForSection(section)) { 
			vh.catalogText.setVisibility(View.VISIBLE);
			vh.catalogText.setText(item.getAlbumArt());
		} else {
			vh.catalogText.setVisibility(View.GONE);
		}

		TrackInfo memberItem = items.get(position);
		vh.titleText.setText(memberItem.getUri());
		// The arrow appears only when the uri equals the application's china string resource,
		// ignoring case; INVISIBLE keeps its layout space so titles stay aligned.
		vh.arrowIcon.setVisibility( O2PlayerApplication.getInstance().getString(R.string.china).equalsIgnoreCase(memberItem.getUri()) ? View.VISIBLE: View.INVISIBLE );
		return convertView;
	}
	

	@Override
	public int getSectionForPosition(int position) {  
		return items.get(position).getAlbumArt().charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		int result = -1;
		for (int i = 0; i < getCount(); i++) { 
			if (items.get(i).getAlbumArt().toUpperCase().charAt(0) == section) {
				result = i; 
				break;
			}
		}
		return result;
	}

	@Override
	public Object[] getSections() { 
		return null;
	}
}

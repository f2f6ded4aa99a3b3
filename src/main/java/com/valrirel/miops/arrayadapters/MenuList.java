package com.valrirel.miops.arrayadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrirel.miops.R;

import java.util.ArrayList;

/**
 * Menu adapter that pairs each title with the image resource at the same index in imageIds.
 */
public class MenuList extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> titles;
	private final ArrayList<Integer> imageIds;
    /**
     * Public flag; it is not read anywhere in this adapter.
     */
    public boolean isUpgradeShow = true;

	public MenuList(Activity context, ArrayList<String> titles, ArrayList<Integer> imageIds) {
		super(context, R.layout.single_menu_item, titles);
		this.context = context;
		this.titles = titles;
		this.imageIds = imageIds;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on each call and the recycled view is ignored.
		View rowView= inflater.inflate(R.layout.single_menu_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		txtTitle.setText(titles.get(position));

		// imageIds must have at least as many entries as titles, or this throws for the extra rows.
		imageView.setImageResource(imageIds.get(position));
		return rowView;
	}
}

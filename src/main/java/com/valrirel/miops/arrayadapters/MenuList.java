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
 * Menu adapter that pairs each title in web with the image resource at the same index in imageId.
 */
public class MenuList extends ArrayAdapter<String> {
	private final Activity context;
	private final ArrayList<String> web;
	private final ArrayList<Integer> imageId;
    /**
     * Public flag; it is not read anywhere in this adapter.
     */
    public boolean isUpgradeShow = true;

	public MenuList(Activity context, ArrayList<String> web, ArrayList<Integer> imageId) {
		super(context, R.layout.single_menu_item, web);
		new ArrayList<>(web);
		new ArrayList<>(imageId);
		this.context = context;
		this.web = web;
		this.imageId = imageId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on each call and the recycled view is ignored.
		View rowView= inflater.inflate(R.layout.single_menu_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.img);
		txtTitle.setText(web.get(position));

		// imageId must have at least as many entries as web, or this throws for the extra rows.
		imageView.setImageResource(imageId.get(position));
		return rowView;
	}
}

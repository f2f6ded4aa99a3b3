package com.valrirel.miops.customview.fancycover;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Endless adapter of drawable resources for CoverFlow: position p shows
 * resources[p % resources.length], and the count is large enough to start far from both ends.
 */
public class ResourceImageAdapter extends BaseAdapter {

    private final Context mContext;
    private int[] mResources = new int[0];

    public ResourceImageAdapter(Context context) {
        mContext = context;
    }

    public void setResources(int[] resources) {
        mResources = resources;
    }

    @Override
    public int getCount() {
        // The count is endless. setResources must supply a non-empty array before items are asked
        // for, or the % below divides by zero.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        // Example: with 3 resources, position 7 shows resources[1].
        return mResources[position % mResources.length];
    }

    @Override
    public long getItemId(int position) {
        // Positions are unique across wraps, so they serve as ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(mContext);
        imageView.setImageResource(mResources[position % mResources.length]);
        // Images are scaled to the carousel's height.
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }
}

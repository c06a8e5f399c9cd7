/*
 * Groups references to the views of one list row (container, icon, title, subtitle, check, arrow,
 * badge and a network-loaded image) in public fields.
 */
package com.torvenia.o2player.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ViewHolder {
    public View container;
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public ImageView check;
    public ImageView arrow;
    public NetworkImageView networkImage;
    public ImageView badge;
}

/*
 * Pairs one ImageView reference with one TextView reference in a package-private holder.
 */
package com.ralnonia.healthcare;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView imageView ;
	TextView textView ;
}

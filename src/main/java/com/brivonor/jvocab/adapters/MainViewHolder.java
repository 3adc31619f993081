package com.brivonor.jvocab.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/*
 * View Holder & View Cache For Lesson List Items
 */
final class MainViewHolder {
	/**
	 * Caches a lesson row's views; a field is null if the layout lacks that id.
	 */
	public ImageView icon;
	public TextView name;
	public TextView description;
	public TextView percent;
	public TextView stat;
}

package com.brivonor.jvocab.adapters;

import android.widget.ImageView;
import android.widget.TextView;

/*
 * View Holder & View Cache For Card List Items
 */
final class CardsViewHolder {
	/**
	 * Caches a card row's views; a field is null if the layout lacks that id.
	 */
	public ImageView icon;
	public TextView name;
	public TextView stat;
}

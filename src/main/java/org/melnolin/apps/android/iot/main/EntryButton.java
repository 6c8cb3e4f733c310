/*
 * A menu entry built as a LinearLayout that inflates the image_menu_element layout into itself;
 * setData fills in a name, an optional description and an optional image.
 */
package org.melnolin.apps.android.iot.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melnolin.apps.android.iot.R;

/**
 * Application menu entry
 */
public class EntryButton extends LinearLayout {

	private final TextView appItem;
	private final TextView descItem;
	private final ImageView imageItem;

	/** Create a new menu item */
	public EntryButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the inflated views as children of this layout, so the
		// findViewById calls below can find them.
		inflater.inflate(R.layout.image_menu_element, this, true);

		appItem = (TextView) findViewById(R.id.entry_name_label);
		descItem = (TextView) findViewById(R.id.entry_description_label);
		imageItem = (ImageView) findViewById(R.id.entry_image_view);
	}

	/** Set application name, description and image resource ID */
	public void setData(String do_text, String desc_text, int do_image) {
		// A null description hides its view with GONE, so it takes no space; a negative image id
		// leaves the layout's image unchanged.
		appItem.setText(do_text);
		if (desc_text!=null)
			descItem.setText(desc_text);
		else
			descItem.setVisibility(View.GONE);
		if (do_image >= 0)
			imageItem.setImageResource(do_image);
	}
}

/*
 * Keeps the parent's row inflation and text binding and changes only the picture, so it relies on
 * the parent's row having an ImageView with id icono.
 */
package co.com.ObdaZo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A ListViewPrinterAdapter whose rows show the item's own imagen in place of the icon.
 */
public class ListViewImagesAdapter extends ListViewPrinterAdapter {

	public ListViewImagesAdapter(Context context, ArrayList<ItemListView> items, int iconResource, int titleColour) {
		super(context, items, iconResource, titleColour);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent first sets iconResource. The next line always replaces it with this item's
		// bitmap, so iconResource never shows in these rows.
		View row = super.getView(position, convertView, parent);
		((ImageView) row.findViewById(R.id.icono)).setImageBitmap(items.get(position).imagen);
		return row;
	}
}

/*
 * Binds a list of ItemListView to rows of the item_list layout, one row for each element, in list
 * order. Only the texts differ between rows; the icon and the title colour are the same for all of
 * them.
 */
package co.com.ObdaZo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each ItemListView as a row: the adapter's icon, titulo in the title colour and
 * subTitulo.
 */
public class ListViewPrinterAdapter extends BaseAdapter {
	/**
	 * Protected so that ListViewImagesAdapter can read a row's item. The caller's list is kept,
	 * not copied, so its later changes are what the list shows next.
	 */
	protected ArrayList<ItemListView> items;
	private LayoutInflater inflater;
	private int iconResource;
	private int titleColour;

	/** titleColour is RGB, such as 0x2E65AD; the row draws it opaque. */
	public ListViewPrinterAdapter(Context context, ArrayList<ItemListView> items, int iconResource, int titleColour) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.iconResource = iconResource;
		// OR-ing sets the alpha byte to FF whatever the caller passed, so 0x2E65AD becomes
		// 0xFF2E65AD. Without it, the top byte 00 would draw the text fully transparent.
		this.titleColour = 0xFF000000 | titleColour;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and every view in it is set again below, so nothing
		// from its previous item survives. attachToRoot is false because the ListView adds the row
		// itself.
		View row = convertView != null ? convertView : inflater.inflate(R.layout.item_list, parent, false);
		ItemListView item = items.get(position);
		((ImageView) row.findViewById(R.id.icono)).setImageResource(iconResource);
		TextView titulo = (TextView) row.findViewById(R.id.titulo);
		titulo.setText(item.titulo);
		titulo.setTextColor(titleColour);
		((TextView) row.findViewById(R.id.subTitulo)).setText(item.subTitulo);
		return row;
	}
}

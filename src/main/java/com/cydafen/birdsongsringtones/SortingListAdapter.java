package com.cydafen.birdsongsringtones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Single-choice list adapter. Each row shows a name and a radio button, checked only at
 * selectedPosition.
 */
public class SortingListAdapter extends ArrayAdapter<String> {

	Context context;
	int selectedPosition;
	int layoutId;
	String[] items;
	/**
	 * Retrieves the item associated with the specified position in the data set.
	 * @param position The position of the item within the adapter's data set of the item whose data we want.
	 * @return The data at the specified position. Returns null if position is bigger than number of items in the list.
	 */
	@Override
	public String getItem(int position){
        // Returns null when items is null or the position is at or past the end.
        if(items != null) {
            if(position < items.length)
                return items[position];
            else
                return null;
        }
        return null;
	}
	/**
	 * @param context The context.
	 * @param layoutId The id of the xml layout file.
	 * @param items The names shown in the list.
	 * @param selectedPosition The position of the checked item.
	 */
	public SortingListAdapter(Context context, int layoutId, String[] items, int selectedPosition)
	{
        	// The list is not handed to ArrayAdapter. Count and items come from the overrides in
        	// this class.
        	super(context, layoutId);
        	this.layoutId = layoutId;
        	this.context = context;
        	this.items = items;
        	this.selectedPosition = selectedPosition;
    	}
	/**
	 * Returns the total number of elements in the data set held by the adapter.
	 * @return The total number of items in this adapter.
	 */
	@Override
	public int getCount(){
		if(items != null)
		    return items.length;
		else
		    return 0;
	}

	/**
	 * Used to return a view for a specific position in the list.
	 * @param position Position in the list we're populating.
	 * @param convertView Existing view recycled to populate a list.
	 * @param parent ViewGroup holding this list view item.
	 * @return view in the specified position.
	 */ 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates and looks up the row views once, then reuses the tagged holder for recycled
		// rows.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder.nameView = convertView.findViewById(R.id.sortingListItemName);
			holder.checkView = convertView.findViewById(R.id.sortingListItemChecked);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(position < items.length){
			holder.nameView.setText(items[position]);
			// Every bound row is explicitly set checked or unchecked, so a recycled view never
			// keeps an old check.
			holder.checkView.setChecked(position == selectedPosition);
		}

		return convertView;
	}
    /**
     * Out-of-range positions are ignored. Only the field changes, and rows show it the next time
     * getView runs.
     */
    public void setSelected(int itemPos)
    {
        if(itemPos < items.length)
            selectedPosition = itemPos;
    }
    static class ViewHolder {
        TextView nameView;
        RadioButton checkView;
    }
}

/*
 * Backs a list view with a list of strings, one row per string: update swaps in a new list and
 * asks the view to redraw, and getView inflates or recycles a row layout and writes the string
 * into its single text view.
 */
package com.zallalio.aging.engine.testcase.entity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallalio.qa.R;

import java.util.List;

public class NameAdapter extends BaseAdapter{
	
	private Context mContext;
	private List<String> list;
	private LayoutInflater mLayoutInflater;

	public NameAdapter(Context con){
		mContext = con;
		mLayoutInflater = LayoutInflater.from(con);
	}
	
	/**
	 * The list is kept by reference, not copied; passing null empties the view because getCount
	 * then reports zero.
	 */
	public void update(List<String> datalit) {
		this.list = datalit;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows carry their ViewHolder as a tag, so the text view is looked up only once
		// per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_cpu, parent, false);

			holder.name = (TextView) convertView.findViewById(R.id.cpu_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(list.get(position));
		return convertView;
	}
	
	public class ViewHolder {
		TextView name;		
	}

}

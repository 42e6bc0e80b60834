/*
 * Turns any list into rows of list_feature_item, using each object's toString as the row text. The
 * adapter keeps the list it was given, so changes to that list appear after notifyDataSetChanged.
 * setPrefix changes the text of every row and refreshes the list at once.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.evbefen.borgertip.R;

import java.util.ArrayList;

/**
 * Shows each object by its toString. With a prefix set, a row reads "prefix name" with the name
 * in lower case, like the question titles of TipActivity.
 */
public class ObjectAdapter<T> extends BaseAdapter 
{
	private Context m_Context;
	private ArrayList<T> m_Items;
	private String m_Prefix = "";

	public ObjectAdapter(Context context,  ArrayList<T> items)
	{
		m_Context = context;
		m_Items = items;
	}

	public void setPrefix(String prefix)
	{
		m_Prefix = prefix;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return m_Items.size();
	}

	public Object getItem(int position)
	{
		return m_Items.get(position);
	}

	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot be used to tell rows apart; use the position.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View row;

		// A recycled row is reused as is; its text is always overwritten below.
		if(convertView == null) 
		{
			row = LayoutInflater.from(m_Context).inflate(R.layout.list_feature_item, parent, false);
		} 
		else 
		{
			row = convertView;
		}

		String name = m_Items.get(position).toString();
		TextView textView = (TextView)row.findViewById(R.id.text_feature_name);
		if (m_Prefix.equals(""))
		{
			textView.setText(name);
		}
		else
		{
			// With prefix "Choose" and an item "Road Sign", the row reads "Choose road sign".
			textView.setText(m_Prefix + " " + name.toLowerCase());
		}

		return row;
	}		
}

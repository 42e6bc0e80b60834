/*
 * Shows a list of attribute strings as rows, each with a label and, when the entry carries a link,
 * a visible info button. getView splits each "label;link" entry, fills the row's text, and wires
 * the button. Pressing the button stores a new AttrInfo in GlobalState.CurrentAttrInfo and starts
 * AttrInfoActivity. The intent carries no extras.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.evbefen.borgertip.GlobalState;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.activity.AttrInfoActivity;
import dk.evbefen.borgertip.object.AttrInfo;

import java.util.ArrayList;

public class AttrInfoAdapter extends BaseAdapter 
{
	private Context m_Context;
	/**
	 * Raw entries, either a plain label or "label;link". The list is held by reference, not
	 * copied.
	 */
	private ArrayList<String> m_Items;

	public AttrInfoAdapter(Context context,  ArrayList<String> items)
	{
		m_Context = context;
		m_Items = items;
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
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		RelativeLayout rowLayout;

		// Reuses the recycled row when the list offers one, so the inflate cost is paid only for
		// new rows.
		if(convertView == null) 
		{
			rowLayout = (RelativeLayout)LayoutInflater.from(m_Context).inflate(R.layout.list_attribute_item, parent, false);
		} 
		else 
		{
			rowLayout = (RelativeLayout)convertView;
		}

		String entry = m_Items.get(position);
		final String label;
		String link = "";
		//Tjek om den har et link ("label;link")
		if (entry.contains(";"))
		{
			// Trailing empty parts are dropped by split. So "Name;" gives one segment and no link,
			// while "Name;url;x" keeps only "url" as the link. ";url" gives an empty label.
			final String[] entrySegments = entry.split(";");
			label = entrySegments[0];
			if (entrySegments.length > 1)
			{
				link = entrySegments[1];
			}
		}
		else
		{
			label = entry;
		}
		
		TextView textViewLabel = (TextView)rowLayout.findViewById(R.id.text_name);
		textViewLabel.setText(label);

		if (!link.equals(""))
		{
			final String _link = link;
			ImageButton imageButtonInfo = (ImageButton)rowLayout.findViewById(R.id.imagebutton_info);
			imageButtonInfo.setVisibility(View.VISIBLE);

			imageButtonInfo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// The id -1 marks an AttrInfo built from a list entry rather than one with a
					// real id.
					GlobalState.CurrentAttrInfo = new AttrInfo(-1, label, _link); 

					Intent intent = new Intent(m_Context, AttrInfoActivity.class);
					// Lets startActivity work even when m_Context is not an Activity, such as an
					// application or base context.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_Context.startActivity(intent);
				}
			});			
		}
		else
		{
			// A recycled row may still show the info button of the linked row it held before.
			rowLayout.findViewById(R.id.imagebutton_info).setVisibility(View.GONE);
		}

		return rowLayout;
	}		
}

/*
 * Maps feed items onto the list_tip_item card layout, so the feed looks like the tip list. Each
 * card's four text fields are set on every getView call, so a recycled card never keeps text from
 * an earlier item.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.rss.RssItem;

import java.util.ArrayList;

/**
 * Shows each feed item as a card like the tips list: date, title and the description as plain
 * text.
 */
public class RssAdapter<T extends RssItem> extends BaseAdapter 
{
	private Context m_Context;
	private ArrayList<T> m_Items;

	public RssAdapter(Context context,  ArrayList<T> items)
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

	/**
	 * Every row reports id 0; only positions tell items apart.
	 */
	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		T entry = m_Items.get(position);

		View cardView;

		// A card is inflated only when there is no view to recycle.
		if(convertView == null) 
		{
			cardView = LayoutInflater.from(m_Context).inflate(R.layout.list_tip_item, parent, false);
		} 
		else 
		{
			cardView = convertView;
		}

		((TextView)cardView.findViewById(R.id.text_tip_dato)).setText(entry.getPubDate());
		((TextView)cardView.findViewById(R.id.text_tip_type)).setText(entry.getTitle());
		// The description may hold HTML; only its text is shown.
		((TextView)cardView.findViewById(R.id.text_tip_adress)).setText(Html.fromHtml(entry.getDescription()).toString().trim());
		((TextView)cardView.findViewById(R.id.text_tip_status)).setText("");

		return cardView;
	}		
}

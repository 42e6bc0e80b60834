/*
 * Binds TipInfo records to card rows that show the date, address, feature type and a localised
 * status. getView reformats the Timestamp text for display. getStatusText maps known server status
 * values to string resources. getStatusText is public and static, so other code can also call it
 * with any Context.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.TipInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TipAdapter extends BaseAdapter 
{
	private Context m_Context;
	/**
	 * The list is held by reference. The owner changes it in place and then calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<TipInfo> m_Items;

	public TipAdapter(Context context,  ArrayList<TipInfo> items)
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

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TipInfo entry = m_Items.get(position);

		CardView cardView;

		if(convertView == null) 
		{
			cardView = (CardView)LayoutInflater.from(m_Context).inflate(R.layout.list_tip_item, parent, false);
		} 
		else 
		{
			cardView = (CardView)convertView;
		}

		TextView textViewDate = (TextView)cardView.findViewById(R.id.text_tip_dato);
		// The three formatters are built on every getView call. The output uses the default
		// locale, so month names follow the device language.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		
		try 
		{
			// A Timestamp in the "yyyy-MM-dd HH:mm:ss" layout becomes "dd MMM yyyy (HH:mm)". The
			// seconds are dropped.
			Date date = format.parse(entry.Timestamp);
			textViewDate.setText(formatDate.format(date) + " (" + formatTime.format(date) + ")");
		} 
		catch (ParseException e) 
		{
			// When parsing fails, characters 0–9 and 11–15 are cut out directly. In the expected
			// layout these are the date part and the hours-and-minutes part.
			textViewDate.setText(entry.Timestamp.substring(0, 10) + " (" + entry.Timestamp.substring(11, 16) + ")");
		}

		TextView textViewAddress = (TextView)cardView.findViewById(R.id.text_tip_adress);
		textViewAddress.setText(entry.Address);
		TextView textViewFeature = (TextView)cardView.findViewById(R.id.text_tip_type);
		textViewFeature.setText(entry.Feature);

		TextView textViewStatus = (TextView)cardView.findViewById(R.id.text_tip_status);
		// Resources come from the ListView's own context rather than m_Context.
		textViewStatus.setText(getStatusText(parent.getContext(), entry.Status));

		return cardView;
	}

	/**
	 * Status arrives as Danish server text. "Registreret" and "Ikke behandlet" share one label,
	 * and any other value is shown as it is.
	 */
	public static String getStatusText(Context context, String status)
	{
		if (status.equals("Registreret") || status.equals("Ikke behandlet") )
		{
			return context.getResources().getString(R.string.tip_status_registreret);
		}
		else if (status.equals("Tildelt"))
		{
			return context.getResources().getString(R.string.tip_status_tildelt);
		}
		else if (status.equals("Udført"))
		{
			return context.getResources().getString(R.string.tip_status_udfoert);
		}	
		else if (status.equals("Afvist"))
		{
			return context.getResources().getString(R.string.tip_status_afvist);
		}	
		return status;
	}
}

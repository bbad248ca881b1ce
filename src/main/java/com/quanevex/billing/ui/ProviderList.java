/*
 * Adapts a list of billing providers to list rows, each showing a provider's display name and
 * icon. Rows of unsupported providers are greyed out and take no click. A row's position equals
 * its index in the given list.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevex.billing.Billing;
import com.k3.meter.R;

import java.util.List;

/**
 * List adapter showing the billing providers.
 * 
 */
public class ProviderList extends ArrayAdapter <Billing>
{
	public final Activity activity;
	public List <Billing> billings;
	
	
	public ProviderList(Activity activity, List <Billing> billings)
	{
		super(activity, R.layout.provider_list, billings);
		this.activity = activity;
		this.billings = billings;
	}
	
	
	@Override
	public View
	getView(int position, View view, ViewGroup parent)
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call, and the recycled view passed in is ignored.
		view = inflater.inflate(R.layout.provider_list, null, true);
		
		final Billing billing = billings.get(position);
		
		final TextView text = (TextView) view.findViewById(R.id.txt);
		final ImageView image = (ImageView) view.findViewById(R.id.img);
		
		text.setText(billing.getDisplayName());
		image.setImageResource(billing.getIconId());
		
		// Disabling the view only changes how it looks; isEnabled below is what blocks the click.
		view.setEnabled(billing.isSupported());
		
		return view;
	}
	
	
	/** A row of an unsupported provider takes no click. */
	@Override
	public boolean
	isEnabled(int position)
	{
		return billings.get(position).isSupported();
	}
}

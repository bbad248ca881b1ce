/*
 * Builds a preference that, when clicked, asks the shared BillingController to launch a purchase
 * for the purchaseId read from its XML attributes. The first such preference constructed while the
 * controller is empty also fills the controller. It reads a comma-separated list of class names
 * from a string resource, calls each class's static createBilling through reflection, and keeps
 * only the providers that report themselves available. shouldHide then hides the preference while
 * the controller holds no provider.
 */
package com.quanevex.billing.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.Preference;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingFactory;
import com.quanevex.billing.BillingListener;
import com.quanevex.ui.preferences.InvisiblePreference;
import com.k3.meter.R;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Preference that starts a purchase when clicked and is hidden when no billing provider is available.
 */
public class PaymentPreference extends InvisiblePreference
{
	/**
	 * Both stay null when the preference is built without attributes.
	 */
	public String purchaseId, notAvailableSummary;
	public BillingController controller;
	
	
	public PaymentPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		if (attrs != null)
		{
			purchaseId = attrs.getAttributeValue(null, "purchaseId");
			attrs.getAttributeValue(null, "purchasedSummary");
			notAvailableSummary = attrs.getAttributeValue(null, "notAvailableSummary");
			
			// Use the default message for no available payment provider
			if (notAvailableSummary == null)
				notAvailableSummary = context.getString(R.string.paymentpreference_not_available);
		}
		
		setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean
			onPreferenceClick(Preference preference)
			{
				Context context = preference.getContext();
				boolean dialogDisplayed = false;
				
				BillingController controller = BillingController.getInstance();
				try
				{
					// The click counts as handled only when launchPurchase reports that it showed
					// a dialog; any exception becomes a log entry and a toast, and the click
					// returns false.
					dialogDisplayed = controller.launchPurchase(context, purchaseId, false);
				}
				catch (Exception e)
				{
					Log.e("PaymentPreference", "Failed to start purchase", e);
					Toast.makeText(getContext(), "Error when starting purchase", Toast.LENGTH_LONG).show();
				}
				
				return dialogDisplayed;
			}
		});
		
		// Create the Billing service instances listed in the resources
		Context preferenceContext = getContext();
		BillingController controller = BillingController.getInstance();
		
		// The static flag is set before loading, so the provider list is read at most once per
		// process, even if every provider fails and the controller stays empty.
		if (!BillingFactory.providersCreated && controller.isEmpty())
		{
			BillingFactory.providersCreated = true;
			
			String[] providers = preferenceContext.getString(R.string.purchase_providers).split(",");
			ArrayList <Billing> list = new ArrayList<Billing>();
			
			for (String provider: providers)
			{
				Billing billing = null;
				
				try
				{
					Class <?> providerClass = Class.forName(provider);
					Method construct = providerClass.getMethod("createBilling", Context.class, BillingListener.class);
					// createBilling is static, so the invoke target is null, and no listener is
					// passed.
					billing = (Billing) construct.invoke(null, preferenceContext, null);
					// A provider that reports itself unavailable is destroyed at once instead of
					// being kept.
					if (billing != null && !billing.isAvailable())
					{
						billing.destroy();
						billing = null;
					}
				}
				catch (ClassNotFoundException ignore)
				{
					// Provider class not present; ignore
				}
				catch (Exception e)
				{
					Log.w("BillingFactory", "Failed to create billing provider: " + provider + " " + e);
					e.printStackTrace();
				}
				
				if (billing != null)
					list.add(billing);
			}
			
			controller.addAll(list);
		}
		
		this.controller = controller;
	}


	@Override
	public boolean
	shouldHide()
	{
		boolean result = false;
		
		if (controller == null || controller.isEmpty())
		{
			result = true;
		}
		
		return result;
	}
}

package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingListener;
import com.k3.meter.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows all supported billing providers and either returns the selected index or starts an item purchase.
 * 
 */
public class BillingSelectActivity extends Activity implements BillingListener
{
	/**
	 * Selection results are RESULT_FIRST_USER plus the chosen provider index, so 0 (RESULT_CANCELED,
	 * as after back) selects nothing. The error results -1 and -2 are negative.
	 */
	public static final int resultOk = 0;
	
	/** The item id used when purchasing item. */
	public String itemId;
	
	
	/**
	 * Starts the purchase with the provider selected in the selection screen and passes the result on to all providers.
	 */
	@Override
	public void
	onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// send activity result to all providers
		final BillingController controller = BillingController.instance;
		if (controller != null)
		{
			// let the selected provider show the purchase flow
			if (requestCode == 7100
					&& resultCode >= RESULT_FIRST_USER)
			{
				// Request 7100 with a result from RESULT_FIRST_USER on carries a provider index
				// returned by this screen. Cancel and the negative error codes skip the purchase.
				final Billing billing = controller.get(resultCode - RESULT_FIRST_USER);
				billing.purchase(controller.activity, controller.itemId);
				// The pending activity and item serve this one purchase, so the controller drops
				// them once it has started.
				controller.activity = null;
				controller.itemId = null;
			}
			
			// let all providers process the result (including the one started above)
			for (Billing billing: controller)
				billing.handleActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void
	onCreate(Bundle savedInstanceState)
	{
		final Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			// Stays null without extras. Null means a click returns the row index; otherwise a
			// click starts the purchase.
			itemId = extras.getString("itemId");
		}
		
        // Both must come before super.onCreate and setContentView so the untitled dialog theme
        // takes effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_Holo_Light_Dialog);
        
		super.onCreate(savedInstanceState);
		
		// get a list of billing providers
		final ArrayList<Billing> billings = BillingController.getInstance();
		// ensure the list is valid
		if (billings == null)
		{
			Log.e("BillingSelectActivity", "BillingController is not set");
			showToast("Billing controller not set.");

			// -2 means no controller and -1 means no supported provider.
			setResult(-2, null);
			finish();
			
			return;
		}
		
		// ensure at least one billing provider is supported on the user's system
		boolean supported = false;
		for (Billing billing: billings)
		{
			if (billing.isSupported())
			{
				supported = true;
				break;
			}
		}
		
		if (!supported)
		{
			Log.w("BillingSelectActivity", "BillingController has no supported providers.");
			showToast(getString(R.string.text_error_no_providers));

			setResult(-1, null);
			finish();
			
			return;
		}
		
		setContentView(R.layout.activity_purchase);

		// show the list to the user
		final ProviderList adapter = new ProviderList(this, billings);
		final ListView listView = (ListView) findViewById(R.id.providerList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView <?> parent, View view, int index, long rowId)
			{
				// if no purchase is pending, simply return the selected index
				if (itemId == null)
				{
					// The row index, past RESULT_FIRST_USER, becomes the result code. It matches
					// the controller index because the adapter shows the controller's own list.
					setResult(RESULT_FIRST_USER + index, null);
					
					// navigate back to the caller
					finish();
				}
				else
				{
					final Billing billing = BillingController.getInstance().get(index);
					try
					{
						// The screen stays open after starting the purchase, and a failure only
						// shows a toast.
						billing.purchase(BillingSelectActivity.this, itemId);
					}
					catch (Exception e)
					{
                        Log.e("BillingSelectActivity", "" + e);
						showToast(getString(R.string.text_error_failed));
					}
				}
			}
		});
	}
	
	
	public final void
	showToast(String message)
	{
		final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	
	@Override
	public void
	onDestroy()
	{
		super.onDestroy();
	}
	
	
	@Override
	public void
	onInitCompleted(Billing sender, Billing.ResponseCode result, boolean restored)
	{
	}
	
	
	@Override
	public void
	onPause()
	{
		super.onPause();
	}
	
	
	@Override
	public void
	onPurchased(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result)
	{
		onPurchaseDone();
	}
	

	@Override
	public void
	onConsumed(Billing sender, Billing.Purchase purchase, Billing.ResponseCode result)
	{
	}
	
	
	@Override
	public void
	onRestored(Billing sender, Billing.ResponseCode result, List <Billing.Purchase> restoredItems)
	{
		onPurchaseDone();
	}
	
	
	@Override
	public void
	onResume()
	{
		super.onResume();
	}
	

	public final void
	onPurchaseDone()
	{
	}
}

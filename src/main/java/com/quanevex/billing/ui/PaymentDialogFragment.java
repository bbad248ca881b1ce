/*
 * Shows the activity_purchase layout in a dialog fragment with no title bar. The framework calls
 * onCreateDialog to build the window and onCreateView to supply its content.
 */
package com.quanevex.billing.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.k3.meter.R;

/**
 * Payment screen in a dialog view.
 * 
 */
public class PaymentDialogFragment extends DialogFragment
{
	@Override
	public Dialog
	onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature must be requested before the dialog's content is set, and that happens
		// only after this method returns.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}
	
	
	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.activity_purchase, container, false);
	}
}

/*
 * Builds a ViewPager in onCreate. Its adapter creates a WebView for each page when the pager asks
 * for it and removes it when the pager drops it. Page names come from a single asset listing taken
 * before the pager is built.
 */
package com.quanevex.ui.helppager;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.util.Arrays;

/**
 * Pages through the HTML help pages in the assets' help folder, in name order, opening at
 * startPage.
 */
public class HelpPagerActivity extends Activity
{
	/**
	 * Static, so it can be set before the activity starts, and it keeps its value for later
	 * openings.
	 */
	public static int startPage;

	/**
	 * Starts empty, so a failed listing leaves the pager with zero pages instead of a null array.
	 */
	public String[] pages = new String[0];
	public ViewPager pager;


	@Override
	public void
	onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			pages = getAssets().list("help");
			// Sorts by character, so "page10" comes before "page2".
			Arrays.sort(pages);
		}
		catch (IOException e)
		{
			Log.e("HelpPagerActivity", "No help pages: " + e);
		}

		pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter()
		{
			@Override
			public int getCount() { return pages.length; }

			// instantiateItem returns the WebView itself as the key, so identity decides the
			// match.
			@Override
			public boolean isViewFromObject(View view, Object object) { return view == object; }

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				WebView page = new WebView(HelpPagerActivity.this);
				// android_asset URLs read from the app's assets, so this loads the listed file
				// from the help folder.
				page.loadUrl("file:///android_asset/help/" + pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				container.removeView((View) object);
			}
		});
		// Comes after setAdapter because ViewPager ignores the current item until it has pages.
		pager.setCurrentItem(startPage);
		setContentView(pager);
	}
}

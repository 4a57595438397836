/*
 * Shows one of three web pages, the guide, the FAQ or the terms, chosen by an int extra; getUrl
 * and getTitle map that id to string resources. loadData must run before UIHelper.setActionBar and
 * initScreen, because they use the URL and title it sets. The back key steps back through page
 * history before closing, and a progress bar is shown while each page loads, filled from the
 * WebChromeClient's progress.
 */
package com.obrovio.pbike.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.UIHelper;

public class WebViewActivity extends AppCompatActivity
{
	/**
	 * Its value should be one of the PAGE_ constants below.
	 */
	public static String EXTRA_PAGE_ID = "pageId";

	/**
	 * Default when the extra is missing; getUrl and getTitle match nothing for it.
	 */
	public static int PAGE_NONE = -1;
	public static int PAGE_GUIDE = 0;
	public static int PAGE_FAQ = 1;
	public static int PAGE_LICENSE_AGREEMENT = 2;

	String mUrl;
	int mTitleResourceId;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_webview);

		this.loadData();
		UIHelper.setActionBar(this, mTitleResourceId);
		this.initScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handling only ACTION_DOWN keeps one back press from acting twice.
		if((event.getAction() == KeyEvent.ACTION_DOWN))
		{
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if(mWebView.canGoBack() == true)
					{
						mWebView.goBack();
					}
					else
					{
						this.finish();
					}

					// Returning true stops the default back handling from closing the activity as
					// well.
					return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	WebView mWebView;
	ProgressBar mProgressLoading;

	private void loadData()
	{
		Bundle bundle = getIntent().getExtras();

		if(bundle != null)
		{
			int pageId = bundle.getInt(EXTRA_PAGE_ID, PAGE_NONE);

			mUrl = this.getUrl(pageId);

			// Also catches the null that getUrl returns for an unmatched page id.
			if(TextUtils.isEmpty(mUrl))
			{
				Toast.makeText(this.getApplicationContext(), "No se ha podido mostrar la página", Toast.LENGTH_SHORT).show();
				finish();
			}

			mTitleResourceId = this.getTitle(pageId);
		}
		else
		{
			Toast.makeText(this.getApplicationContext(), "No se ha podido mostrar la página", Toast.LENGTH_SHORT).show();

			this.finish();
		}
	}

	private void initScreen()
	{
		mWebView = (WebView)this.findViewById(R.id.webview_guide);
		mProgressLoading = (ProgressBar)this.findViewById(R.id.progress_loading);

		this.initWebView(mWebView);
	}

	private void initWebView(WebView webView)
	{
		// Both clients are set before loadUrl, so the first page's start and progress events
		// already reach the bar.
		webView.setWebViewClient(mWebViewClient);
		webView.setWebChromeClient(mWebChromeClient);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.loadUrl(mUrl);
	}

	WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);

			// Runs for every page load, including followed links, so the bar reappears on each
			// navigation.
			mProgressLoading.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			mProgressLoading.setVisibility(View.GONE);
		}
	};

	WebChromeClient mWebChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress);

			// newProgress runs from 0 to 100 and drives the same bar that onPageFinished hides.
			mProgressLoading.setProgress(newProgress);
		}
	};

	/**
	 * Returns null for any id other than the three pages.
	 */
	private String getUrl(int pageId)
	{
		String url = null;

		if(pageId == PAGE_GUIDE)
		{
			url = this.getString(R.string.webview_guide_url);
		}
		else if(pageId == PAGE_FAQ)
		{
			url = this.getString(R.string.webview_faq_url);
		}
		else if(pageId == PAGE_LICENSE_AGREEMENT)
		{
			url = this.getString(R.string.webview_terms_url);
		}

		return url;
	}

	private int getTitle(int pageId)
	{
		// Stays -1 when the id matches no page.
		int titleResourceId = -1;

		if(pageId == PAGE_GUIDE)
		{
			titleResourceId = R.string.guide_title;
		}
		else if(pageId == PAGE_FAQ)
		{
			titleResourceId = R.string.menu_item_faq;
		}
		else if(pageId == PAGE_LICENSE_AGREEMENT)
		{
			titleResourceId = R.string.menu_item_license_agreement;
		}

		return titleResourceId;
	}
}

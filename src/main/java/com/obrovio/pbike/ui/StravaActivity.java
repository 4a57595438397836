package com.obrovio.pbike.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonParser;
import com.obrovio.pbike.BuildConfig;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.util.UIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the bike's saved routes to Strava. Strava's sign-in page is shown in a WebView; when it
 * redirects to the app's redirect URI, the code it carries is exchanged for a token and each
 * activity not yet sent is uploaded as its GPX file and marked with the upload id.
 */
public class StravaActivity extends AppCompatActivity
{
	public static String EXTRA_BIKE_ID = "bikeId";

	/**
	 * Strava's base URL; the system property pbike.strava.url points the screen at another server.
	 */
	private static final String STRAVA_URL = "https://www.strava.com";

	private String mStravaUrl;
	private List<PBikeActivity> mActivities = new ArrayList<>();

	private WebView mWebView;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_strava);

		UIHelper.setActionBar(this, R.string.strava_title);

		this.loadData();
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

	private void loadData()
	{
		mStravaUrl = System.getProperty("pbike.strava.url", STRAVA_URL);

		int bikeId = this.getIntent().getIntExtra(EXTRA_BIKE_ID, -1);

		// An activity id of 0 means the route has not been sent to Strava yet.
		for(PBikeActivity activity : Global.getDatabaseManager(this.getApplicationContext()).getActivitiesByBikeId(bikeId))
		{
			if(activity.getActivityId() == null || activity.getActivityId() == 0)
			{
				mActivities.add(activity);
			}
		}
	}

	private void initScreen()
	{
		mWebView = (WebView)this.findViewById(R.id.webview_strava);

		if(mActivities.isEmpty())
		{
			this.showMessage(R.string.strava_none);
		}
		else
		{
			mWebView.setWebViewClient(mWebViewClient);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl(this.getAuthorizeUrl());
		}
	}

	private String getAuthorizeUrl()
	{
		return Uri.parse(mStravaUrl + "/oauth/authorize").buildUpon()
				.appendQueryParameter("client_id", String.valueOf(BuildConfig.StravaClientId))
				.appendQueryParameter("redirect_uri", BuildConfig.StravaRedirectUri)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("scope", "activity:write")
				.build().toString();
	}

	WebViewClient mWebViewClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Strava ends the sign-in by redirecting to the redirect URI, with a code when the
			// user authorised the app and with an error otherwise.
			if(url.startsWith(BuildConfig.StravaRedirectUri))
			{
				String code = Uri.parse(url).getQueryParameter("code");

				if(TextUtils.isEmpty(code))
				{
					StravaActivity.this.showMessage(R.string.strava_refused);
				}
				else
				{
					new UploadAsyncTask().execute(code);
				}

				return true;
			}

			return false;
		}
	};

	private void showMessage(int messageId)
	{
		UIUtil.showAlertDialog(this, this.getString(R.string.strava_title), this.getString(messageId), this.getString(R.string.dialog_ok), new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				StravaActivity.this.finish();
			}
		});
	}

	/**
	 * Exchanges the code for an access token; null when Strava refuses it.
	 */
	private String getToken(OkHttpClient client, String code) throws IOException
	{
		RequestBody body = new FormBody.Builder()
				.add("client_id", String.valueOf(BuildConfig.StravaClientId))
				.add("client_secret", BuildConfig.StravaClientSecret)
				.add("code", code)
				.add("grant_type", "authorization_code")
				.build();
		Request request = new Request.Builder().url(mStravaUrl + "/oauth/token").post(body).build();

		try(Response response = client.newCall(request).execute())
		{
			if(!response.isSuccessful())
			{
				return null;
			}

			return new JsonParser().parse(response.body().string()).getAsJsonObject().get("access_token").getAsString();
		}
	}

	/**
	 * Uploads the activity's GPX file and returns the upload id Strava gives it.
	 */
	private int upload(OkHttpClient client, String token, PBikeActivity activity) throws IOException
	{
		File file = new File(activity.getFilePath());
		RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("data_type", "gpx")
				.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/gpx+xml"), file))
				.build();
		Request request = new Request.Builder().url(mStravaUrl + "/api/v3/uploads").header("Authorization", "Bearer " + token).post(body).build();

		try(Response response = client.newCall(request).execute())
		{
			if(!response.isSuccessful())
			{
				throw new IOException(response.message());
			}

			return new JsonParser().parse(response.body().string()).getAsJsonObject().get("id").getAsInt();
		}
	}

	class UploadAsyncTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			UIUtil.showProgressDialog(StravaActivity.this, StravaActivity.this.getString(R.string.strava_sending));
		}

		/**
		 * Returns the id of the message to show.
		 */
		@Override
		protected Integer doInBackground(String... params)
		{
			OkHttpClient client = new OkHttpClient();

			try
			{
				String token = StravaActivity.this.getToken(client, params[0]);

				if(token == null)
				{
					return R.string.strava_refused;
				}

				// Each activity is marked as sent as soon as it is uploaded, so a failure later on
				// leaves only the rest to send next time.
				for(PBikeActivity activity : mActivities)
				{
					activity.setActivityId(StravaActivity.this.upload(client, token, activity));
					Global.getDatabaseManager(StravaActivity.this.getApplicationContext()).updateActivity(activity);
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();

				return R.string.strava_error;
			}

			return R.string.strava_sent;
		}

		@Override
		protected void onPostExecute(Integer messageId)
		{
			UIUtil.dismissProgressDialog();

			StravaActivity.this.showMessage(messageId);
		}
	}
}

/*
 * Fetches the publication list for the configured group from a remote JSON endpoint and turns each
 * entry into a Paper. download checks connectivity on the calling thread, then starts a named
 * background thread that calls the static downloadPubList and reports the outcome to a
 * DownloadListener. downloadPubList blocks on the network and catches its own errors. It returns
 * whatever it parsed, so a caller sees a failure only as an empty or shortened list.
 */
package com.calvabex.network;

import android.content.Context;

import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class PubListDownloader 
{
	/**
	 * Callbacks run on the background thread started by download, except the no-connection error,
	 * which is reported synchronously on the caller's thread.
	 */
	public interface DownloadListener
	{
		public void onDownloadError(String msg);
		public void onDownloadComplete(List<Paper> papers);
	};
	
	private Context mContext;
	
	public PubListDownloader(Context context)
	{
		mContext = context;
	}
	
	public void download() throws Exception
	{
		// Casts the stored context, so the context given to the constructor must implement
		// DownloadListener or this throws ClassCastException.
		download((DownloadListener)mContext);
		
	}
	
	public void download(final DownloadListener downloadListener) throws Exception
	{
		if (downloadListener == null) 
			throw new Exception("DownloadListener cannot be null.");
		
		boolean hasConnection = NetworkHelper.isNetworkConnected(mContext, false);
		if (!hasConnection)
		{
			// No thread is started when offline, so onDownloadComplete is never called for this
			// request.
			downloadListener.onDownloadError(mContext.getString(R.string.err_no_connection));
			return;
		}
		
		Thread thread = new Thread(getClass().getSimpleName())
		{
			@Override public void run() 
			{
				try 
				{
					List<Paper> list = downloadPubList(mContext);
					// An empty list covers both a group with no publications and any failure
					// inside downloadPubList, because that method catches its own exceptions; both
					// report err_no_publist.
					if (list != null && list.size() != 0)
						downloadListener.onDownloadComplete(list);
					else
						downloadListener.onDownloadError(mContext.getString(R.string.err_no_publist));
						
				} 
				catch (Exception e) 
				{
					// getMessage can be null for exceptions built without a message, so listeners
					// may receive null here.
					downloadListener.onDownloadError(e.getMessage());
					e.printStackTrace();
				}
			}
		};
		
		thread.start();
	}

	public static ArrayList<Paper> downloadPubList(Context context) 
	{
		ArrayList<Paper> arrayList = new ArrayList<Paper>();
		long groupId = RemoteConfig.getLong("GroupId");
		String url = RemoteConfig.getString("BaseUrl");
		// No separator is inserted between the two parts, so BaseUrl must end with one; a GroupId
		// of 42 appends publist/42.
		url += "publist/" + groupId;
		Utils.log(url);
		
		BufferedInputStream in = null;
		try 
		{
			Request request = new Request.Builder()
			.url(url)
			.build();

			OkHttpClient jsonHttpClient = NetworkHelper.createAuthenticatedClient("YOUR_USERNAME", "YOUR_PASSWORD");
			Response response = jsonHttpClient.newCall(request).execute();
			Utils.log("downloadPubList()::" +response.toString());
			InputStream jStream = response.body().byteStream();
			

			if (jStream != null) 
				in = new BufferedInputStream(jStream);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 8);

			StringBuilder sb = new StringBuilder();

			String line;
			// readLine strips line breaks, which drops only whitespace between JSON tokens, so the
			// joined text still parses.
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line);
			}

			String json = sb.toString();
			
			// Expects {"response":{"publications":[...]}}; a missing key or a wrongly typed field
			// in any entry throws, and the catch below keeps the Papers already added before that
			// entry.
			JSONObject responseObj = new JSONObject(json);
			JSONObject result = responseObj.getJSONObject("response");
			JSONArray jsonArray = result.getJSONArray("publications");

			for(int i=0;i<jsonArray.length();i++)
			{
				JSONObject obj = jsonArray.getJSONObject(i);

				int id = obj.getInt("id");
				String name =  obj.getString("name");
				String pub_city =  obj.getString("pub_city");
				String pub_state =  obj.getString("pub_state");
				double latitude =  obj.getDouble("latitude");
				double longitude =  obj.getDouble("longitude");
				String splash_screen = obj.getString("splash_screen");
				String logo =  obj.getString("logo");
				String companyIcon =  obj.getString("company_icon");

				arrayList.add(new Paper(id,name,pub_city,pub_state,latitude,longitude,splash_screen,logo,companyIcon));
			}

			
		} 
		catch (Exception e) { e.printStackTrace(); } 
		finally 
		{
			if (in != null)
			{
				try { in.close();} 
				catch (Exception e) { e.printStackTrace(); }
			}
		}

		return arrayList;
	}
}

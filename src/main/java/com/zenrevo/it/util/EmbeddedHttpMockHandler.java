package com.zenrevo.it.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves canned HTTP responses from a JSON array. Each entry holds method, hosts, endpoint,
 * matchPartialUrl, statusCode, responseHeaders and response.
 */
class EmbeddedHttpMockHandler {

	private static final String TAG = "EmbeddedHttpMockHandler";
	
	/**
	 * Loaded once per process and shared by all instances.
	 */
	private static JSONArray ms_jsonArray;
	
	/**
	 * Constructor
	 * Load local mock repository
	 * @param context
	 */
	EmbeddedHttpMockHandler(Context context) {
		// Only the first construction loads; later instances reuse the array, whatever context
		// they pass.
		EmbeddedHttpMockHandler.load(context);
	}
	
	/**
	 * Load local file with mock data
	 * @param context
	 */
	private static void load(Context context) {
		//If data are already loaded exit
		if(EmbeddedHttpMockHandler.ms_jsonArray != null)
			return;

		//Try to open and load file mocked-data.json from the external storage
		try {
			// The external file takes precedence over the bundled asset. A malformed or unreadable
			// file falls back to the asset. A failing asset leaves an empty array, so every lookup
			// gives the not-found response.
			File dir = Environment.getExternalStorageDirectory();
			File file = new File(dir, "mocked-data.json");
			if(file.exists()){
				//The file exists, proceed with reading the JSON content
				StringBuilder builder = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
						builder.append('\n');
					}
					reader.close();

					//Create an array with mocked data
					EmbeddedHttpMockHandler.ms_jsonArray = new JSONArray(builder.toString());
					return; //exit

				} catch (Exception ex){
					android.util.Log.d(EmbeddedHttpMockHandler.TAG, "Invalid external mock file: " + file.getAbsolutePath() + "\n" + ex.toString());
				}
			}
		} catch (Exception ex) {
			android.util.Log.d(EmbeddedHttpMockHandler.TAG, "Invalid external mock file.\n" + ex.toString());
		}
		
		//If the mocked-data JSON file cannot be opened use the one from the assets folder
		try {
			AssetManager assetManager = context.getAssets();
			String jsonContents = ResourceUtil.readFromStream(assetManager.open("mocked-data.json"));
			EmbeddedHttpMockHandler.ms_jsonArray = new JSONArray(jsonContents);
		} catch (Exception e) {
			EmbeddedHttpMockHandler.ms_jsonArray = new JSONArray();
		}
	}
	
	/**
	 * Collect the data in the ResponseData instance using the internal mocked JSON array
	 * @param method       HTTP method
	 * @param responseData  The instance of the ResponseData generated for the mocked request
	 */
	void completeResponse(String method, EmbeddedHttpAsyncTask.ResponseData responseData) {
		android.util.Log.d(EmbeddedHttpMockHandler.TAG, "Requested URL mock " + responseData.url);
		int idx = 0;
		boolean found = false;
		String partialUrl = null;
		String url = responseData.url;
		
		//Cut the initial 'http(s)://'
		if(url.startsWith("https://"))
			url = url.substring(8);
		else if(url.startsWith("http://"))
			url = url.substring(7);
		else {
			//Not valid URL
			responseData.statusCode = 500;
			responseData.responseHeaders = "{}";
			responseData.message = "[0x001] Invalid request url";
			return;
		}
		
		//Replace double slashes with single ones
		url = url.replace("//", "/");
		
		//Search for the requested data
		try {
			// The first entry in file order matching both method and URL wins. An entry missing a
			// key throws out of the loop and ends the search as not found.
			while (idx < EmbeddedHttpMockHandler.ms_jsonArray.length()) {
				//Get the current mocked data
				JSONObject current = EmbeddedHttpMockHandler.ms_jsonArray.getJSONObject(idx);
				
				//Check whether the request HTTP method matches the current one
				if(!current.getString("method").equalsIgnoreCase(method)){
					idx++;
					continue; //not found, go to next Json object
				} 
								   
				//The right URL is current item in hosts + endpoint
				partialUrl = current.getString("endpoint");
				JSONArray hosts = current.getJSONArray("hosts");
				// True selects a case-sensitive prefix match; false selects a whole-URL match that
				// ignores case.
				boolean matchPartialUrl = current.getBoolean("matchPartialUrl"); //true if the provided partial URL should be considered as url prefix
				for(int count = 0; count < hosts.length(); count++){
					//Build and set the current uri
					String currentUrl = hosts.getString(count);
					// Host and endpoint are joined with no separator. For example, "h" and "/api"
					// give "h/api", which prefix-matches "h/api/v1".
					currentUrl = String.format("%s%s", currentUrl, partialUrl);
					//Check current url
					if(matchPartialUrl && url.startsWith(currentUrl) || !matchPartialUrl && url.equalsIgnoreCase(currentUrl)){
						found = true;
						break;
					}
				}
				
				//No host matched the requested URL
				if(!found){
					idx++;
					continue; //go to next item
				} 
				
				//Set the data regarding the current URL
				responseData.statusCode = current.getInt("statusCode");
				responseData.responseHeaders = current.getJSONObject("responseHeaders").toString();
				
				// The response may be an object, array or string, and is stored as its JSON or
				// plain text. Empty text becomes "{}". A failure gives 500 with the "[0x003]"
				// prefix.
				try {
					//Get as string
					responseData.message = current.get("response").toString();
					//Handle null string
					if(responseData.message == null || responseData.message.isEmpty()){
						//The response message is empty
						responseData.message = "{}";
					}
				} catch (Exception e) {
					responseData.statusCode = 500;
					responseData.message = "[0x003] " + current.getString("response");
				}
				
				android.util.Log.d(EmbeddedHttpMockHandler.TAG, "Requested URL found in mock archive");
				
				return;
			}
		} catch (Exception ex) {
			//Fall through to the not found response
		}
		
		//Requested resource not found into the data collection
		responseData.statusCode = 500;
		responseData.responseHeaders = "{}";
		responseData.message = "[0x004] Request mock not found";
	}
	   
}

/*
 * Bridges callback-based requests from a host layer to Android Wi-Fi: scanning, joining an SSID,
 * and sending HTTP requests or multi-device jobs to devices found by discovery on the current
 * network. Public entry points store the Callback, request missing permissions and location, then
 * continue from broadcast receivers, timers, or permission and activity results that the host must
 * forward here. On Android Q and later, network requests are parked in a queue under m_networkLock
 * while the user picks a stored SSID, then replayed or failed. While m_multicastModeON is set, one
 * job owns the class and most other calls get an error. initialize must run before getInstance.
 */
package com.zenrevo.it.wifimanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrevo.it.pathfinder.ActionContext;
import com.zenrevo.it.pathfinder.Job;
import com.zenrevo.it.pathfinder.NetworksHolder;
import com.zenrevo.it.pathfinder.PathFinder;
import com.zenrevo.it.secureToken.ProductKeyDecoration;
import com.zenrevo.it.secureToken.SecureTokenServer;
import com.zenrevo.it.secureToken.TokenDecoration;
import com.zenrevo.it.util.Callback;
import com.zenrevo.it.util.Callback.PluginResult;
import com.zenrevo.it.util.DeviceUtil;
import com.zenrevo.it.util.DialogUtil;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask.HttpMethod;
import com.zenrevo.it.util.JsonUtils;
import com.zenrevo.it.util.ResourceUtil;
import com.zenrevo.it.util.RootUtil;
import com.zenrevo.it.util.WiFiHandler;
import com.zenrevo.it.util.binder.NetworkBinder;
import com.zenrevo.it.util.httpDecorator.BasicAuthDecoration;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenrevo.it.util.EmbeddedHttpAsyncTask.HttpMethod.GET;
import static com.zenrevo.it.util.EmbeddedHttpAsyncTask.HttpMethod.POST;
import static com.zenrevo.it.util.EmbeddedHttpAsyncTask.HttpMethod.PUT;

/**
 * Single instance whose state is spread over instance fields shared by UI callbacks, Timer threads
 * and broadcast receivers. m_networkLock guards the request queue and m_stopNetworkingRequest, and
 * the connection-timer helpers are synchronized on this object.
 */
public class WifiManager
{
	private Activity m_activity;

	public static final String		DNSSD_SERVICE_TYPE				= "_https._tcp.";
	public static final String		DNSSD_SERVICE_UUID_NAME			= "typeId";
	public static final String		DNSSD_SERVICE_UUID_VALUE		= "5d021bae-0590-4c4a-8ad6-7d223043a812";
	/**
	 * Deadline for a pre-Q connection attempt: createWifiConnectionTimer schedules
	 * ResetConnectionTimerTask this many milliseconds (15000) after the attempt starts.
	 */
	private static final int		RESET_WIFI_CONNECT_INTERVAL		= 15 * 1000;	// in milliseconds
	/**
	 * Period of the startWifiScan timer: the first scan runs at delay 0, then one every 5000 ms
	 * until stopWifiScan cancels it.
	 */
	private static final int		PERIODIC_SCAN_INTERVAL			= 5 * 1000;		// in milliseconds
	/**
	 * Request codes passed to requestPermissionWrapper and matched in
	 * onRequestPermissionResultTriggered; each code selects which workflow resumes once the
	 * permissions are granted.
	 */
	private static final int 	PERMISSION_SCAN_WIFI_METHOD_CODE	= 100;
	private static final int 	PERMISSION_CONNECT_WIFI_METHOD_CODE	= 101;
	private static final int 	PERMISSION_CONNECT_WIFI_MULTI_METHOD_CODE = 102;
	private static final int 	PERMISSION_CONNECT_WIFI_RESUME_NETWORK_QUEUE = 103;
	/**
	 * Compared with the activity request code in onActivityResultTriggered; the two SCOPE values
	 * below are stored in m_gpsPermissionRequestScope to decide what runs after location becomes
	 * available.
	 */
	private static final int	ENABLE_GPS_CODE						= 201;
	private static final int	ENABLE_GPS_CODE_SCOPE_SCAN_WIFI		= 202;
	private static final int 	ENABLE_GPS_CODE_SCOPE_RESUME_NETWORK_QUEUE = 203;

	/**
	 * Used both as intent action and as the ACTION extra, so m_requestOpenAppPermissionsReceiver
	 * knows whether to answer the scan callback or the connect callback.
	 */
	private static final String SCAN_WIFI_METHOD = "scanWifi";
	private static final String CONNECT_WIFI_METHOD = "connectToWifi";

	/**
	 * Fallback for AV_ROOT when the portal_root resource is missing or empty; AV_ROOT is filled in
	 * the constructor and reported by portalRoot.
	 */
	private static final String AV_PROD_ROOT = "https://m.auroravision.net";
	private static final String PORTAL_ROOT_RESOURCE = "portal_root";
	private static String AV_ROOT = "";
	
	private static final String ACTION = "action";
	private static final String TAG = "ABB.WifiManager";
	/**
	 * Placeholder that genericHttpRequest replaces in a request URL with a device id extracted by
	 * DeviceUtil.
	 */
	private static final String TEMPLATE_URL_DEVICE_ID_PARAM_NAME = "<%id%>";

	/**
	 * Latest scan and connect callbacks; each new call overwrites them, so results of an earlier
	 * call that is still running go to the newer caller.
	 */
	private Callback m_scanCallbackContext, m_connectCallbackContext;
	/**
	 * Pre-Q connection watchdog; the flag becomes true once the timer has answered the connect
	 * callback, so later supplicant events must not answer it a second time.
	 */
	private Timer m_resetConnectionTimer;
	private boolean m_connectionCallbackConsumedByTimer;
	/**
	 * True while m_httpResponseReceiver is registered; set in getDesiredNetwork and cleared when
	 * the receiver unregisters itself.
	 */
	private boolean m_isRegistered;
	/**
	 * Pending callbacks per HTTP method, keyed by callback id; entries are removed when answered,
	 * and areListsEmpty treats all three empty as no single request in flight.
	 */
	private Map<String, Callback> m_httpGETCallbackContextMap;
	private Map<String, Callback> m_httpPOSTCallbackContextMap;
	private Map<String, Callback> m_httpPUTCallbackContextMap;
	/**
	 * Holds the job callback under its id, plus null placeholders keyed "callbackId|SSID" for each
	 * device reached in the current round; the response receiver counts these down.
	 */
	private Map<String, Callback> m_multiHttpCallbackContextMap;
	/**
	 * Jobs by callback id, reused when the same id runs again. Erasures requested during a
	 * multicast wait in m_erasingJobs until the job finishes.
	 */
	private Map<String, Job> m_jobs;
	private List<String> m_erasingJobs;
	/**
	 * Passed to PathFinder and fed with the SSIDs of discovered plants; erasePlant replaces it
	 * with an empty holder.
	 */
	private NetworksHolder m_networkHolder;
	private int m_gpsPermissionRequestScope = 0;
	/**
	 * Read through m_discoveryCounterListener: discovery is forced after more than 15 counted
	 * calls, or after an ETH_CONFIG job completed, which also invalidates the cached results.
	 */
	private int m_discoveryCounter = 0;
	private boolean m_discoveryNeededForIpConfigurationChange = false;

	/**
	 * Accumulates per-device results of a multicast across rounds, keyed by device; sent as one OK
	 * result and then set back to null.
	 */
	private JSONObject m_responses	= null;
	
	private static WifiManager ms_instance;
	private android.net.wifi.WifiManager m_wifiManager;

	/**
	 * Two-element array [SSID, password] of the connection in progress; non-null means busy, and
	 * connectWifi rejects new requests until a completion path clears it.
	 */
	private JSONArray m_wifiConnectArgs				= null;
	/**
	 * Context of the running multicast: SSIDs to program, those still undiscovered, discovered
	 * addresses, banned and permission-denied SSIDs.
	 */
	private ActionContext m_multicastArgs			= null;
	private boolean m_multicastModeON				= false;
	private Job m_multicastJob						= null;
	/**
	 * Consecutive discovery failures of the current job; jobListener fails the job when it reaches
	 * 3.
	 */
	private int plantDiscoveryConsecutiveFail		= 0;
	/**
	 * Discovery cache handed to PlantDiscovery through m_discoveryCounterListener, which may
	 * replace it with a new map.
	 */
	private HashMap<String,String> m_plantDiscoveryCache = new HashMap<String, String>();

	/**
	 * Types of the requests that can be queued while waiting for the wifi connection.
	 */
	private enum QueueNetworkRequestType {
		/**
		 * Each type gets its own list in the queue, and onResumeNetworkRequestQueue replays the
		 * types in this order.
		 */
		Job, RetryJob, HttpGet, HttpPost, HttpPut
	}

	/**
	 * A queue of request to be executed when the app is able to.
	 */
	private Map<QueueNetworkRequestType, List<Map<String, String>>> m_networkRequestQueue = new HashMap<>();

	/**
	 * A generic object used to synchronize multiple calls of the connection logic among all the possible sources of requests
	 */
	private Object m_networkLock = new Object();

	/**
	 * if true, the app is asking the user to be able to connect to the right wifi access point
	 */
	private boolean m_stopNetworkingRequest = false;

	/**
	 * Non-null while the SSID chooser is displayed, which stops showSsidChoiceDialog from opening
	 * a second one.
	 */
	private AlertDialog m_ssidChooserDialog = null;

	/**
	 * Lets the host perform the permission request itself; it must then pass the outcome back
	 * through onRequestPermissionResultTriggered with the same request code.
	 */
	public interface RequestPermissionListener {
		void onRequestPermission(int requestCode, String[] permissions);
	}

	private RequestPermissionListener m_permissionListener;

	private HttpMockData m_httpMockData;

	/**
	 * Called by Job when a round ends; decides between failing the job, finishing it and answering
	 * the caller, or starting another round for devices not discovered yet.
	 */
	private Job.JobListener	jobListener = new Job.JobListener()
		{
			@Override
			public void onJobCompleted(Job job)
			{
				JSONObject jobJSON = job.serialize();
				// A discovery failure is flagged by handleDiscovered when no device was found; the
				// flag is cleared so the next round starts clean, while a successful round resets
				// the counter.
				if (m_multicastJob.getDiscoveryFailed())
				{
					plantDiscoveryConsecutiveFail++;
					m_multicastJob.setDiscoveryFailed(false);
				}
				else
				{
					Log.d(TAG, "JOB completed: " + jobJSON.toString());
					plantDiscoveryConsecutiveFail = 0;
				}

				// Example: rounds ending fail, fail, fail bring the counter to 3 here, so the job
				// fails for every programmed SSID; a success in between would have reset it to 0.
				if (plantDiscoveryConsecutiveFail >= 3)
				{
					// Emptying the undiscovered list means that, if this listener runs again for
					// the same job, it takes the finishing branch instead of another round.
					m_multicastArgs.undiscovered	= new ArrayList<String>();
					plantDiscoveryConsecutiveFail	= 0;
					m_multicastJob.fail(m_multicastArgs.programmed, m_multicastArgs.permissionDenied);
				}
				else if (m_multicastArgs.undiscovered.isEmpty())
				{
					// Finishing: the job is released, the process binding to Wi-Fi is dropped, and
					// the caller's callback is taken out of the map before answering.
					m_multicastJob		= null;
					unbindProcessFromNetwork();
					Callback callback = m_multiHttpCallbackContextMap.get(m_multicastArgs.callbackId);
					m_multiHttpCallbackContextMap.remove(m_multicastArgs.callbackId);		//Clear ID after responding
					/**
					 * ================= Delay Set Processing ===================
					 */
					if (m_erasingJobs.size() > 0)
					{
						/**
						 * Check also if the active job has been erased
						 */
						m_jobs.keySet().removeAll(m_erasingJobs);
						// Deferred erasures from eraseJobs are applied to m_jobs right before this
						// line, then the pending list is replaced with a fresh synchronized list.
						m_erasingJobs = Collections.synchronizedList(new ArrayList<String>());

						// When the job that just finished was itself erased meanwhile, its result
						// is marked noStore.
						if (!m_jobs.containsKey(m_multicastArgs.callbackId))
						{
							try
							{
								jobJSON.put("noStore", true);
							}
							catch (JSONException e)		{		}
						}
					}
					// A completed ETH_CONFIG job can change device addresses, so the next
					// discovery is forced and the cache is treated as invalid.
					if (jobJSON.optString("name").equalsIgnoreCase("ETH_CONFIG"))
						m_discoveryNeededForIpConfigurationChange = true;
					/**
					 * ==========================================================
					 */
					m_multicastModeON	= false;
					// Sent with the default PluginResult settings, unlike the helpers below that
					// keep the callback open.
					callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, jobJSON));
				}
				else
					startOverWithRemainingUndiscovered();
			}
		};

	/**
	 * Exposes the mock state so other code can read or change it; setters also update the static
	 * mock flags elsewhere.
	 */
	public HttpMockData getHttpMockData() {
		return m_httpMockData;
	}

	/**
	 * A settable request permission listener.
	 */
	public void setRequestPermissionListener(RequestPermissionListener permissionListener) {
		// Replacing the listener affects only later permission requests; null restores the direct
		// ActivityCompat request.
		m_permissionListener = permissionListener;
	}

	/**
	 * This method reacts to the android.permission callback
	 */
	public void onRequestPermissionResultTriggered(int requestCode, String[] permissions, int[] grantResults) {
		// The first denied permission decides the reaction; showRationale keeps its true default
		// when nothing was denied, but is only read in the denied branches.
		boolean denied = false, showRationale = true;
		for(int idx = 0; idx < permissions.length; idx++){
			if(grantResults[idx] == PackageManager.PERMISSION_DENIED ){
				denied = true;
				// This returns false after the user denied with "don't ask again", which selects
				// the settings-page dialog below instead of the rationale.
				showRationale = ActivityCompat.shouldShowRequestPermissionRationale(m_activity, permissions[idx]);
				break;
			}
		}
		// Each code has three outcomes: rationale dialog whose receiver asks again with the same
		// code, a dialog that opens the app settings and answers the matching callback, or
		// resuming the interrupted workflow.
		switch (requestCode) {
			case PERMISSION_SCAN_WIFI_METHOD_CODE:
				if(denied){
					if(showRationale){
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "scan_wifi_permission_rationale"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestWiFiScanPermissionReceiver,
						null);
					}
					else{
						// The intent's ACTION extra tells m_requestOpenAppPermissionsReceiver to
						// answer the scan callback.
						Intent i = new Intent(SCAN_WIFI_METHOD);
						i.putExtra(ACTION, SCAN_WIFI_METHOD);
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "app_permission_error"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestOpenAppPermissionsReceiver,
								i);
					}
				}
				else{
					// Scanning also needs location to be on; the scope makes
					// m_receiverLocationAvailability or onActivityResultTriggered call scanWifi
					// afterwards.
					m_gpsPermissionRequestScope = ENABLE_GPS_CODE_SCOPE_SCAN_WIFI;
					GPSHandler.validateGPSDevice(m_activity, m_receiverLocationAvailability);
				}
				break;
			case PERMISSION_CONNECT_WIFI_METHOD_CODE:
				if(denied){
					if(showRationale){
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "connect_wifi_permission_rationale"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestWiFiConnectPermissionReceiver,
						null);
					}
					else{
						Intent i = new Intent(CONNECT_WIFI_METHOD);
						i.putExtra(ACTION, CONNECT_WIFI_METHOD);
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "app_permission_error"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestOpenAppPermissionsReceiver,
								i);
					}
				}
				else{
					try {
						// connectToWiFi reads m_wifiConnectArgs, which connectWifi filled before
						// asking for permissions.
						connectToWiFi();
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
					} catch (Exception e){
						Log.d(TAG, "ERROR IN CONNECT WIFI! CANNOT THROW JSON EXCEPTION");
					}
				}
				break;
			case PERMISSION_CONNECT_WIFI_MULTI_METHOD_CODE:
				if(denied){
					if(showRationale){
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "connect_wifi_permission_rationale"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestWiFiConnectMultiMethodPermissionReceiver,
								null);
					}
					else{
						Intent i = new Intent(CONNECT_WIFI_METHOD);
						i.putExtra(ACTION, CONNECT_WIFI_METHOD);
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "app_permission_error"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestOpenAppPermissionsReceiver,
								i);
					}
				}
				else {
					// m_multicastArgs was already built by executeJob before it asked for
					// permissions, so the job can continue from here.
					genericMultiCastCommandRequest();
				}

				break;
			case PERMISSION_CONNECT_WIFI_RESUME_NETWORK_QUEUE:
				if(denied){
					if(showRationale){
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "connect_wifi_permission_rationale"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestWiFiConnectResumeNetworkQueueMethodPermission,
								null);
					}
					else{
						Intent i = new Intent(CONNECT_WIFI_METHOD);
						i.putExtra(ACTION, CONNECT_WIFI_METHOD);
						DialogUtil.alert(
								ResourceUtil.getLabel(m_activity, "app_permission_error"),
								ResourceUtil.getLabel(m_activity, "permission_needed"),
								"Ok",
								m_activity,
								m_requestOpenAppPermissionsReceiver,
								i);
					}
				}
				else{
					// Queued requests are replayed only after location is confirmed, through
					// onResumeNetworkRequestQueue(true, false, false).
					m_gpsPermissionRequestScope = ENABLE_GPS_CODE_SCOPE_RESUME_NETWORK_QUEUE;
					GPSHandler.validateGPSDevice(m_activity, m_receiverLocationAvailability);
				}
				break;
			default:
				break;
		}
	}

	public void onResumeTriggered() {
		// Runs the rooted-device check on every start and resume, so the exit dialog appears again
		// whenever the activity comes back.
		checkForRootedDevice();
	}

	public void onStartTriggered() {
		checkForRootedDevice();
	}

	public void onStopTriggered() {
		// Stopping the activity cancels a pending connection watchdog, so ResetConnectionTimerTask
		// will not answer that attempt.
		resetWifiConnectionTimer();
	}

	public void onActivityResultTriggered(int requestCode, int resultCode, Intent data){
		//based on the result of the GPS enable activity, "resume" the workflow interrupted by the disabled localization
		if (requestCode == ENABLE_GPS_CODE)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (m_gpsPermissionRequestScope == ENABLE_GPS_CODE_SCOPE_SCAN_WIFI)
					scanWifi();
				else if (m_gpsPermissionRequestScope == ENABLE_GPS_CODE_SCOPE_RESUME_NETWORK_QUEUE)
					onResumeNetworkRequestQueue(true, false, false);
			}
			else
				returnPluginError(m_scanCallbackContext, "Cannot scan the wifi");
		}
	}

	public static void initialize(Activity activity, boolean MockEnabled)  {
		// The first call wins: later calls return here, so a different MockEnabled value passed
		// later has no effect.
		if (ms_instance != null) {
			return;
		}

		// The mock flag is copied to the static flags of EmbeddedHttpAsyncTask and WiFiHandler,
		// matching what HttpMockData.setMockEnabled does in the constructor.
		synchronized (WifiManager.class) {
			ms_instance = new WifiManager(activity, MockEnabled);
			EmbeddedHttpAsyncTask.MockEnabled = MockEnabled;
			WiFiHandler.MockEnabled = MockEnabled;
		}
    }

	public void checkForRootedDevice(){
		// On a rooted device the user gets a dialog whose OK handler unregisters itself, launches
		// the home screen and finishes the task.
		if( RootUtil.isDeviceRooted()){
			DialogUtil.alert(
				ResourceUtil.getLabel(m_activity, "rooted_device_exiting"),
				ResourceUtil.getLabel(m_activity, "rooted_device"),
				"OK",
				m_activity,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						getApplicationContext().unregisterReceiver(this);
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						m_activity.getApplicationContext().startActivity(startMain);
						m_activity.finishAndRemoveTask();
					}
				},
				null);
		}
	}
	
	public static WifiManager getInstance()
		{
			// Failing loudly here makes a missing initialize call visible at the first use instead
			// of as a null dereference later.
			if(ms_instance == null)
			/*
			 * THIS SHOULD NOT HAPPEN! initialize() has not been called yet
			 */
				throw new ExceptionInInitializerError("WifiManager instance not initialized");
			return ms_instance;
		}

	/**
	 * Repeating scan: each timer tick calls scanWifi with the same callback, which re-checks
	 * permissions and location, and results are merged into m_currentWifiScanResults.
	 */
	public boolean startWifiScan(Callback scanCallbackContext) {

		// During a multicast, checkMulticast has already sent the error, so returning true only
		// ends the call.
		if(checkMulticast(scanCallbackContext)) return true;

		m_scanPurposeIs 	= scanPurpose.SCAN_ONLY;
		m_scanCallbackContext		= scanCallbackContext;
		if (requireMissingPermissions()) {
			requestPermissionWrapper(m_activity, m_permissions, PERMISSION_SCAN_WIFI_METHOD_CODE);
			return true;
		}

		// Cancels a timer from an earlier call so only one periodic scan runs at a time.
		if( m_periodicScanTimer != null){
			m_periodicScanTimer.cancel();
			m_periodicScanTimer = null;
		}

		m_periodicScanTimer = new Timer();
		m_periodicScanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				scanWifi(m_scanCallbackContext);
			}
		}, 0, PERIODIC_SCAN_INTERVAL);
		// A non-null array switches scanResult into merge mode, where networks accumulate across
		// scans instead of each scan being reported alone.
		m_currentWifiScanResults = new JSONArray();
		// Clearing the stop flag lets scanResult deliver results again after a previous
		// stopWifiScan.
		m_bStopScanRequested = false;

		return true;
	}
	
	public boolean stopWifiScan(Callback scanCallbackContext)
		{
			if(checkMulticast(scanCallbackContext)) return true;
	
			// checkMulticast above already returned when multicast mode is on, so this line only
			// matters if the mode changes in between.
			if(m_multicastModeON)	returnPluginError(scanCallbackContext, "Multicast in progress");
			m_scanCallbackContext = scanCallbackContext;

			if( m_periodicScanTimer != null)
			{
				m_periodicScanTimer.cancel();
				m_periodicScanTimer = null;
			}
			// Setting the array to null leaves merge mode; a scan result that arrives later is not
			// delivered because the stop flag is set.
			m_currentWifiScanResults = null;
			m_bStopScanRequested = true;
			returnPluginSuccess(m_scanCallbackContext);
			return true;
		}
	
	/**
	 * One-shot scan: after the permission check it hands off to location validation, whose
	 * receiver calls the private scanWifi; the broadcast result is reported in scanResult.
	 */
	public boolean scanWifi(Callback scanCallbackContext)
		{	
			if(checkMulticast(scanCallbackContext))	return true;

			m_scanPurposeIs 	= scanPurpose.SCAN_ONLY;
			m_scanCallbackContext		= scanCallbackContext;

			if (requireMissingPermissions()) {
				requestPermissionWrapper(m_activity, m_permissions, PERMISSION_SCAN_WIFI_METHOD_CODE);
				return true;
			}

			m_gpsPermissionRequestScope = ENABLE_GPS_CODE_SCOPE_SCAN_WIFI;
			GPSHandler.validateGPSDevice(m_activity, m_receiverLocationAvailability);

			m_bStopScanRequested = false;

			return true;
		}
	
	private JSONArray m_currentWifiScanResults	= null;

	private boolean m_bStopScanRequested = false;

	private Timer m_periodicScanTimer = null;

	/**
	 * Connects to SSID with password pwd; a pwd of "*" means the stored product key for that SSID,
	 * and "*" for both asks the user to choose a stored SSID.
	 */
	public boolean connectWifi(Callback connectCallbackContext, String SSID, String pwd) throws JSONException
		{
			// Is someone is trying to trigger a multi command?
			if (checkMulticast(connectCallbackContext))	return true;
	
			// Refusing while m_wifiConnectArgs is set keeps one connection attempt at a time; the
			// error still answers the caller so it does not wait forever.
			if (m_wifiConnectArgs != null)
				{
					// if so write a warning and return error and do nothing, but if we just don't call the callback the client app will be stalled
					Log.w(TAG, "A connectWifi request has been received while a previous request is still running. Please take a check before the God of misused wifi come for you");
					String			errorMessage = "A connection to a wifi network is already in progress";
					returnPluginError(connectCallbackContext, errorMessage);
					return true;
				}
			m_connectCallbackContext	= connectCallbackContext;
	
			// Delegates to requestWiFiConnection: true when the chooser dialog was shown, false
			// when the device is already on an SSID with a stored product key.
			if ("*".equalsIgnoreCase(SSID) && "*".equalsIgnoreCase(pwd))
			{
				return requestWiFiConnection();
			}
			else
			{
				// Stored before the permission check because the permission result path calls
				// connectToWiFi, which reads these arguments.
				m_wifiConnectArgs	= new JSONArray();
				m_wifiConnectArgs.put(SSID);
				m_wifiConnectArgs.put(pwd);
			}
	
			if (requireMissingPermissions())
				{
					requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_METHOD_CODE);
					return true;
				}
	
			return connectToWiFi();
		}

	public boolean rebindLastConnectedWifi()
	{
		// Delegates to WiFiHandler to bind again to the network it connected last, returning its
		// result.
		return WiFiHandler.rebindLastConnectedWifiNetwork(m_activity);
	}

	public boolean disconnectFromWifi(final Callback callbackContext, final String spinnerNumber ,int timeout /*in millisec*/)
	{
		// Nothing to do when no network is associated, so the call succeeds at once.
		final String connectedSsid = getAssociatedSsid();
		if(connectedSsid == null) {
			//Not connected to any wifi network
			returnPluginSuccess(callbackContext);
			return true;
		}

		// The disconnect is only requested here; the timer below confirms it by polling the
		// associated SSID.
		if(!WiFiHandler.disconnectFromWifi(m_activity)) {
			returnPluginError(callbackContext, "Cannot disconnect from current wifi network");
			return false;
		}

		// One-element arrays give the anonymous TimerTask mutable state; timerEnded guarantees a
		// single answer to the callback.
		final boolean[] timerEnded = {false};
		final int[] elapsedTime = {0};
		final Timer checkWifiStatusTimer = new Timer();
		// A timeout of 0 means 60000 ms. Example: with that default and the SSID unchanged,
		// elapsed reaches 60000 after 120 ticks of 500 ms and the error is sent.
		final int effectiveTimeout = (timeout != 0)? timeout : 60*1000;
		checkWifiStatusTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				String newConnectedSsid = getAssociatedSsid();
				// Any change counts as disconnected, including a null SSID, since
				// equalsIgnoreCase(null) is false.
				if(!connectedSsid.equalsIgnoreCase(newConnectedSsid))
				{
					checkWifiStatusTimer.cancel();
					if(!timerEnded[0])
					{
						timerEnded[0] = true;
						returnPluginSuccess(callbackContext);
					}
				}
				else
				{
					// Elapsed time is counted in ticks rather than read from a clock, so it can
					// drift if the timer runs late.
					elapsedTime[0]+=500;
					if(elapsedTime[0] >= effectiveTimeout)
					{
						checkWifiStatusTimer.cancel();
						if(!timerEnded[0])
						{
							timerEnded[0] = true;
							returnPluginError(callbackContext, "Timeout triggered on waiting wifi disconnection");
						}
					}
				}
			}
		}, 0, 500);

		return true;
	}

	public String getAssociatedSsid()
	{
		return WiFiHandler.getSsidAlreadyAssociated(m_activity);
	}

	/**
	 * Pre-Q connection path; it always returns true and reports success or failure through
	 * m_connectCallbackContext, either at once or later from the association receiver or the
	 * watchdog.
	 */
	private boolean justConnectToWifi(String SSID, String pwd)
		{
			if(SSID != null && SSID.isEmpty() == false)
				{
					// Already on the requested SSID: the request succeeds immediately and no
					// watchdog is started.
					if (WiFiHandler.ssidAlreadyAssociated(m_activity, SSID))
						{
							Log.d(TAG, "Requested ssid " + SSID + " already connected");
							if (!m_connectionCallbackConsumedByTimer)
								{
									m_wifiConnectArgs = null;
									returnPluginSuccess(m_connectCallbackContext);
								}
							return true;
						}
					else
						{
							// Starts a fresh 15 s watchdog for this attempt, which also resets
							// m_connectionCallbackConsumedByTimer to false.
							resetWifiConnectionTimer();
							createWifiConnectionTimer();
						}

					// Removes the configuration created by the previous attempt before adding a
					// new one, so configurations do not pile up.
					if(WiFiHandler.LastConnectedNetworkId >= 0)
					{
						m_wifiManager.removeNetwork(WiFiHandler.LastConnectedNetworkId);
						WiFiHandler.LastConnectedNetworkId = -1;
					}

					// The returned network id is kept for the next call to remove;
					// m_receiverToWaitForAssociation is handed over to follow the supplicant
					// state.
					WiFiHandler.LastConnectedNetworkId = WiFiHandler.connectToWifi(SSID, pwd, m_activity, m_receiverToWaitForAssociation);

					// A negative id means no configuration was created; the watchdog keeps running
					// but the caller is answered now unless the timer has already done so.
					if(WiFiHandler.LastConnectedNetworkId < 0)
						{
							Log.d(TAG, "justConnectToWifi: Cannot activate the wifi device.");

							if (!m_connectionCallbackConsumedByTimer)
								{
									m_wifiConnectArgs = null;
									String			errorMessage = "It was not possible to create the wifi configuration.";
									returnPluginError(m_connectCallbackContext, errorMessage);
								}
						}

					return true;
				}
			else
				{
					// Null or empty SSID fails the request without touching Wi-Fi.
					if (!m_connectionCallbackConsumedByTimer)
						{
							m_wifiConnectArgs = null;
							String			errorMessage = "SSID is null!";
							returnPluginError(m_connectCallbackContext, errorMessage);
						}
					return true;
				}
		}

	/*
	 *	Data about a pending request that need to executed when possible
	 */
	private boolean addRequestToQueueLocked(QueueNetworkRequestType type, String callbackId, String url, String payload, String config)
	{
		//this method is always called in a synchronized context to manage different source of events.
		List<Map<String, String>> requestsList = m_networkRequestQueue.get(type);
		// Lists are created lazily per type and keep arrival order, so replay follows that order
		// within a type. Callers hold m_networkLock, and the constant true result lets them return
		// this call directly.
		if(requestsList == null)
		{
			requestsList = new ArrayList<>();
			m_networkRequestQueue.put(type, requestsList);
		}
		Map<String,String> request = new HashMap<String, String>();
		request.put("callbackId", callbackId);
		request.put("url", url);
		request.put("payload", payload);
		request.put("config", config);
		requestsList.add(request);

		return true;
	}

	/**
	 *	Data about a pending Job request that need to executed when possible.
	 */
	private boolean addRequestToQueueLocked(QueueNetworkRequestType type, String callbackId, String jobId, boolean useProductKey, String jobTemplate, boolean ignoreConnectivityCheck)
	{
		//this method is always called in a synchronized context to manage different source of events.
		List<Map<String, String>> requestsList = m_networkRequestQueue.get(type);
		if(requestsList == null)
		{
			requestsList = new ArrayList<>();
			m_networkRequestQueue.put(type, requestsList);
		}
		// Booleans are stored as "true"/"false" strings and parsed back with equalsIgnoreCase on
		// replay; for RetryJob, jobId holds the job id and template holds the request body as JSON
		// text.
		Map<String,String> request = new HashMap<String, String>();
		request.put("callbackId", callbackId);
		request.put("jobId", jobId);
		request.put("authenticate", (useProductKey==true)?"true":"false");
		request.put("template",jobTemplate);
		request.put("ignoreConnectivityCheck", (ignoreConnectivityCheck)?"true":"false");
		requestsList.add(request);

		return true;
	}

	/**
	 * When the wifi connection is established, or after the GPS activation, resumes all the delayed requests.
	 * With bForceFailure set, the queued requests are answered with a failure.
	 */
	private void onResumeNetworkRequestQueue(boolean bSuccess, boolean bForceFailure, boolean bIsDismissing)
	{
		// With bSuccess false nothing is drained: the dialog is rebuilt so the user can choose
		// again. Otherwise all queues are emptied and replayed, with bForceFailure turning replays
		// into error answers.
		Log.d("onResumeNetworkRequestQueue", "Resuming network request queue" + " with a connection established: " + bSuccess + " and forceFail: " + bForceFailure);

		if(bSuccess == false)
		{
			//the user is not connected to the wifi yet
			disposeSsidChoiceDialog();
			requestWiFiConnection();
			return;
		}

		List<Map<String, String>> pendingJobs = null;
		List<Map<String, String>> pendingJobsRetry = null;
		List<Map<String, String>> pendingHttpGETRequests = null;
		List<Map<String, String>> pendingHttpPOSTRequests = null;
		List<Map<String, String>> pendingHttpPUTRequests = null;
		// Lists are taken out and m_stopNetworkingRequest cleared under the lock, so requests
		// arriving now either queue before this point or run directly afterwards.
		synchronized(m_networkLock)
		{
			pendingJobs 			= m_networkRequestQueue.remove(QueueNetworkRequestType.Job);
			pendingJobsRetry 		= m_networkRequestQueue.remove(QueueNetworkRequestType.RetryJob);
			pendingHttpGETRequests 	= m_networkRequestQueue.remove(QueueNetworkRequestType.HttpGet);
			pendingHttpPOSTRequests = m_networkRequestQueue.remove(QueueNetworkRequestType.HttpPost);
			pendingHttpPUTRequests 	= m_networkRequestQueue.remove(QueueNetworkRequestType.HttpPut);

			m_stopNetworkingRequest = false;
		}

		// Dismissal is posted to the main thread's looper so the dialog is touched on the UI
		// thread whichever thread called this.
		if(bIsDismissing) {
			Handler mainHandler = new Handler(m_activity.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					disposeSsidChoiceDialog();
				}
			};
			mainHandler.post(myRunnable);
		}

		if(pendingJobs != null)
		{
			// With bForceFailure, executeJob skips the queue check and fails the job for all its
			// addressees; without it, the job may queue again if the device is still not on a
			// stored SSID.
			for(Map<String, String> job : pendingJobs)
				executeJob(job.get("callbackId"), job.get("authenticate").equalsIgnoreCase("true"), job.get("template"), bForceFailure, job.get("ignoreConnectivityCheck").equalsIgnoreCase("true"));
		}

		if(pendingJobsRetry != null)
		{
			// For retries the force flag only bypasses the queue check; a template that cannot be
			// parsed is logged and the remaining retries still run.
			for(Map<String, String> jobRetry : pendingJobsRetry)
				try
				{
					JSONObject template = new JSONObject(jobRetry.get("template"));
					retryJob(jobRetry.get("callbackId"), jobRetry.get("authenticate").equalsIgnoreCase("true"), jobRetry.get("jobId"), template, bForceFailure, jobRetry.get("ignoreConnectivityCheck").equalsIgnoreCase("true"));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		}

		if(pendingHttpGETRequests != null)
		{
			// With bForceFailure each request is answered with status 500 and its callback
			// removed; otherwise a normal request is started.
			for(Map<String, String> getRequest : pendingHttpGETRequests)
				genericHttpRequest(getRequest.get("callbackId"), getRequest.get("url"), getRequest.get("payload"), getRequest.get("config"), GET, bForceFailure);
		}

		if(pendingHttpPOSTRequests != null)
		{
			for(Map<String, String> request : pendingHttpPOSTRequests)
				genericHttpRequest(request.get("callbackId"), request.get("url"), request.get("payload"), request.get("config"), POST, bForceFailure);
		}

		if(pendingHttpPUTRequests != null)
		{
			for(Map<String, String> request : pendingHttpPUTRequests)
				genericHttpRequest(request.get("callbackId"), request.get("url"), request.get("payload"), request.get("config"), PUT, bForceFailure);
		}
	}
	
	public boolean genericHttpGetRequest(Callback getHttpRequestCallbackContext, String url, 
			boolean useProductKey, String config)
		{
			if(checkMulticast(getHttpRequestCallbackContext))
			{
				return true;
			}

			// The callback is registered before the queue decision so a replay, or a forced
			// failure, can find it by id.
			String	requestCallbackId	= getHttpRequestCallbackContext.getCallbackId();
			m_httpGETCallbackContextMap.put(requestCallbackId, getHttpRequestCallbackContext);

			// On Q and later, a chooser already open means this request waits in the queue;
			// otherwise requestWiFiConnection either opens the chooser, queuing the request, or
			// returns false and the request runs now.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				synchronized (m_networkLock) {
					if(m_stopNetworkingRequest)
					{
						//the user is already prompted to connect to the right inverter using the GUI. Register the request to be executed when the wifi connection is established.
						m_stopNetworkingRequest = true;
						return addRequestToQueueLocked(QueueNetworkRequestType.HttpGet, requestCallbackId, url, null, config);
					}

					if(requestWiFiConnection())
					{
						m_stopNetworkingRequest = true;

						return addRequestToQueueLocked(QueueNetworkRequestType.HttpGet, requestCallbackId, url, null, config);
					}
				}
			}

			return genericHttpRequest(requestCallbackId, url, null, config, GET);
		}
	
	public boolean erasePlant(Callback context)
		{
			// Clears discovered plants, both product-key sets held by SecureTokenServer and every
			// job; during a multicast the job erasure is deferred by eraseJobs.
			m_networkHolder 	= new NetworksHolder();
			SecureTokenServer.deleteAllInvertersPK(m_activity, false);
			SecureTokenServer.deleteAllInvertersPK(m_activity, true);
			eraseJobs((String)null);
			returnPluginSuccess(context);
			return true;
		}
	
	public boolean portalRoot(Callback context)
		{
			// Answers {"av_root": AV_ROOT}; a JSON error would only be logged, leaving the object
			// without that key.
			JSONObject response = new JSONObject();
			try
				{
					response.put("av_root", AV_ROOT);
				}
			catch (JSONException e)
				{
					e.printStackTrace();
				}
			returnPluginSuccess(context, response);
			return true;
		}

	public boolean genericHttpPostRequest(Callback postHttpRequestCallbackContext, String url,
										  boolean useProductKey, String payload, String config)
		{

			if(checkMulticast(postHttpRequestCallbackContext))		{	return true;		}

			// Same flow as the GET variant: register the callback, possibly queue on Q and later,
			// else send.
			String	requestCallbackId	= postHttpRequestCallbackContext.getCallbackId();
			m_httpPOSTCallbackContextMap.put(requestCallbackId, postHttpRequestCallbackContext);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				synchronized (m_networkLock) {
					if(m_stopNetworkingRequest)
					{
						m_stopNetworkingRequest = true;
						return addRequestToQueueLocked(QueueNetworkRequestType.HttpPost, requestCallbackId, url, payload, config);
					}

					if(requestWiFiConnection())
					{
						m_stopNetworkingRequest = true;
						return addRequestToQueueLocked(QueueNetworkRequestType.HttpPost, requestCallbackId, url, payload, config);
					}
				}
			}

			return genericHttpRequest(requestCallbackId, url, payload, config, POST);
		}
	
	public boolean genericHttpPutRequest(Callback postHttpRequestCallbackContext, String url,
										 boolean useProductKey, String payload, String config)
		{

			if(checkMulticast(postHttpRequestCallbackContext)) return true;

			// Same flow as the GET variant, registering the callback in the PUT map.
			String	requestCallbackId	= postHttpRequestCallbackContext.getCallbackId();
			m_httpPUTCallbackContextMap.put(requestCallbackId, postHttpRequestCallbackContext);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				synchronized (m_networkLock) {
					if(m_stopNetworkingRequest)
					{
						m_stopNetworkingRequest = true;
						return addRequestToQueueLocked(QueueNetworkRequestType.HttpPut, requestCallbackId, url, payload, config);
					}

					if(requestWiFiConnection())
					{
						m_stopNetworkingRequest = true;
						return addRequestToQueueLocked(QueueNetworkRequestType.HttpPut, requestCallbackId, url, payload, config);
					}
				}
			}

			return genericHttpRequest(requestCallbackId, url, payload, config, PUT);
		}

	public boolean executeJob(Callback callbackContext, boolean authenticate, String template, JSONObject options)
		{
			// The caller's ignorePivotCheck option, default false, becomes
			// ignoreConnectivityCheck, which skips the check that the device is on one of the
			// job's SSIDs.
			boolean ignorePivotCheck = (options != null) ? options.optBoolean("ignorePivotCheck", false) : false;
			// Is someone is trying to trigger a multi command?
			boolean operationNotPermitted = (m_multicastModeON);
	
			// Are single http requests still pending?
			if (!operationNotPermitted)
			{
				// A job is also refused while any single GET/POST/PUT is pending, because they
				// share the response receiver and the network binding.
				operationNotPermitted = (areListsEmpty() == false); 
			}
	
			if (operationNotPermitted)
				{
					returnPluginError(callbackContext, "Busy for a new Multicast");
				}
			else
				{
					String	requestCallbackId	= callbackContext.getCallbackId();
					m_multiHttpCallbackContextMap.put(requestCallbackId, callbackContext);
					return executeJob(requestCallbackId, authenticate, template, false, ignorePivotCheck);
				}
			return true;
		}

	/**
	 * Also called on replay from the queue; forceFail skips the queuing and fails the job instead
	 * of running it.
	 */
	private boolean executeJob(String callbackId, boolean authenticate, String template, boolean forceFail, boolean ignoreConnectivityCheck){
		//this can also be executed asynchronously, once the user has connected to the proper inverter

		if (!forceFail && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			synchronized (m_networkLock)
			{
				if (m_stopNetworkingRequest)
				{
					m_stopNetworkingRequest = true;
					return addRequestToQueueLocked(QueueNetworkRequestType.Job, callbackId, null, authenticate, template, ignoreConnectivityCheck);
				}

				// Missing permissions: the job is queued and the permission result resumes the
				// queue through location validation.
				if (requireMissingPermissions())
				{
					addRequestToQueueLocked(QueueNetworkRequestType.Job, callbackId, null, authenticate, template, ignoreConnectivityCheck);
					requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_RESUME_NETWORK_QUEUE);
					return true;
				}

				if (requestWiFiConnection())
				{
					m_stopNetworkingRequest = true;
					return addRequestToQueueLocked(QueueNetworkRequestType.Job, callbackId, null, authenticate, template, ignoreConnectivityCheck);
				}
			}
		}

		// Set before the job starts so other entry points are refused until jobListener or
		// startOverWithRemainingUndiscovered clears it.
		m_multicastModeON	= true;
	
		// A job keyed by the same callback id is reused, keeping its earlier state; otherwise a
		// new Job is built from the template and stored.
		if (!m_jobs.containsKey(callbackId))
			{
				m_multicastJob	= new Job(template, callbackId, m_activity, jobListener);
				m_jobs.put(callbackId, m_multicastJob);
			}
		else
			{
				m_multicastJob	= m_jobs.get(callbackId);
			}

		// The job's addressees become the SSIDs to program in this multicast.
		m_multicastArgs	= new ActionContext(callbackId, m_multicastJob.getAddressees(), template, GET);
		// On the pre-Q path the permission check happens here, after multicast mode is already on;
		// the permission result continues with genericMultiCastCommandRequest.
		if (requireMissingPermissions())
			{
				requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_MULTI_METHOD_CODE);
				return true;
			}

		if(forceFail)
		{
			// Failing with an empty permission-denied list reports every addressee as failed.
			m_multicastJob.fail( m_multicastJob.getAddressees(),  new ArrayList<String>() );
		}
		else
		{
			genericMultiCastCommandRequest(ignoreConnectivityCheck);
		}
		return true;
	}
	
	public boolean retryJob(Callback context, boolean authenticate, String jobId, JSONObject body, JSONObject options)
		{
			boolean ignorePivotCheck = (options != null) ? options.optBoolean("ignorePivotCheck", false) : false;
			// Is someone is trying to trigger a multi command?
			boolean operationNotPermitted = (m_multicastModeON);
	
			// Are single http requests still pending?
			if (!operationNotPermitted)
			{
				operationNotPermitted = (areListsEmpty() == false); 
			}
	
			if (operationNotPermitted)
				{
					returnPluginError(context, "Busy for a new Multicast");
				}
			else
				{
					// Without a job id there is nothing to retry, so the caller gets an error
					// straight away.
					if (jobId == null)
						{
							String			message	= "Requested JobId was null!!!";
							returnPluginError(context, message);
							m_multicastModeON = false;
							return true;
						}
					else
						{
							String	requestCallbackId	= context.getCallbackId();
							m_multiHttpCallbackContextMap.put(requestCallbackId, context);
							return retryJob(requestCallbackId, authenticate, jobId, body, false, ignorePivotCheck);
						}
				}
			return true;
		}
	
	/**
	 * Retries a stored job, or rebuilds it from body when it is unknown, limited to the SSIDs the
	 * job reports as failed.
	 */
	private boolean retryJob(String requestCallbackId, boolean authenticate, String jobId, JSONObject body, boolean forceFail, boolean ignoreConnectivityCheck) {
		//this can also be executed asynchronously, once the user has connected to the proper inverter

		if (!forceFail && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			synchronized (m_networkLock) {
				if (m_stopNetworkingRequest) {
					m_stopNetworkingRequest = true;
					// body.toString() is stored as the template text and parsed back into a
					// JSONObject when the queue is replayed.
					return addRequestToQueueLocked(QueueNetworkRequestType.RetryJob, requestCallbackId, jobId, authenticate, body.toString(), ignoreConnectivityCheck);
				}

				if (requestWiFiConnection()) {
					m_stopNetworkingRequest = true;
					return addRequestToQueueLocked(QueueNetworkRequestType.RetryJob, requestCallbackId, jobId, authenticate, body.toString(), ignoreConnectivityCheck);
				}
			}
		}


		m_multicastModeON	= true;
		m_multicastJob	= m_jobs.get(jobId);
		if (m_multicastJob == null)
			{
				try
					{
						m_multicastJob	= new Job(body, m_activity, jobListener);
					}
				catch (JSONException e)
					{
						Log.d(TAG, "Error in creating Executed Job from JSON.");
					}
				// Neither a stored job nor a valid body: multicast mode is switched off and the
				// caller gets an error.
				if (m_multicastJob == null)
					{
						m_multicastModeON = false;
						String			message	= "No Job found for JobId : " + jobId;
						returnPluginError(m_multiHttpCallbackContextMap.get(requestCallbackId), message);
						return true;
					}
			}
		
		// The caller registered under its new request id, but the job keeps its original callback
		// id, which the listener and response receiver look up; the callback is moved to that id.
		String	oldCallbackId	= requestCallbackId;
		requestCallbackId	= m_multicastJob.getCallbackId();
		Callback	callbackContext	= m_multiHttpCallbackContextMap.remove(oldCallbackId);
		m_multiHttpCallbackContextMap.put(requestCallbackId, callbackContext);
	
		// The failed SSIDs become the devices of this run; the ActionContext gets no template
		// because the job already holds it.
		List<String> failedSSIDs = m_multicastJob.reinitializeFailedTemplates();
	
		m_multicastArgs	= new ActionContext(requestCallbackId, failedSSIDs, null, GET);
		genericMultiCastCommandRequest(ignoreConnectivityCheck);
		return true;
	}
	
	public boolean eraseJobs(Callback context, String jobId)
		{
			// Erases one job by id, or every job when jobId is null, then answers success whether
			// or not an erasure was deferred.
			eraseJobs(jobId);
			returnPluginSuccess(context);
			return true;
		}

	/*
	USED BY receiver to open the permissions page when the permission is permantently denied
	 */
	private BroadcastReceiver m_requestOpenAppPermissionsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			openPermissionPage();
			try {
				String action = intent.getStringExtra(ACTION);
				if(action != null){
					if(action.equalsIgnoreCase(SCAN_WIFI_METHOD)){
						returnPluginSuccess(m_scanCallbackContext, new JSONObject("{}"));
					}
					else if(action.equalsIgnoreCase(CONNECT_WIFI_METHOD)){
						if(m_connectionCallbackConsumedByTimer == false){
							returnPluginError(m_connectCallbackContext,"");
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/*
	USED BY receiver to open the permissions page when the permission is permantently denied
	 */
	private void openPermissionPage(){
		// Opens this app's details page in system settings; NO_HISTORY and EXCLUDE_FROM_RECENTS
		// keep that screen out of the back stack and the recents list.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", m_activity.getPackageName(), null);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		m_activity.startActivity(intent);
	}

	/**
	 * Receivers for the rationale dialogs' OK button; each asks again with the same request code,
	 * restarting the same branch in onRequestPermissionResultTriggered.
	 */
	private BroadcastReceiver m_requestWiFiConnectPermissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			requestWiFiConnectPermission();
		}
	};

	private BroadcastReceiver m_requestWiFiConnectMultiMethodPermissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			requestWiFiConnectMultiMethodPermission();
		}
	};
	
	private BroadcastReceiver m_requestWiFiScanPermissionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			requestWiFiScanPermission();
		}
	};
	
	private void requestWiFiConnectResumeNetworkQueueMethodPermission(){
		requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_RESUME_NETWORK_QUEUE);
	}

	private BroadcastReceiver m_requestWiFiConnectResumeNetworkQueueMethodPermission = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			requestWiFiConnectResumeNetworkQueueMethodPermission();
		}
	};

	private void requestWiFiConnectMultiMethodPermission()
	{
		requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_MULTI_METHOD_CODE);
	}
	
	private void requestWiFiConnectPermission(){
		requestPermissionWrapper(m_activity, m_permissions, PERMISSION_CONNECT_WIFI_METHOD_CODE);
	}
	
	public void requestWiFiScanPermission(){
		requestPermissionWrapper(m_activity, m_permissions, PERMISSION_SCAN_WIFI_METHOD_CODE);
	}

	private void  requestPermissionWrapper(Activity activity, String[] permissions, int requestPermissionCode)
	{
		// A host listener takes precedence over the direct request, so the host decides how the
		// system dialog is shown.
		if (m_permissionListener != null)
			m_permissionListener.onRequestPermission(requestPermissionCode,  permissions);
		else
			ActivityCompat.requestPermissions(activity, permissions, requestPermissionCode);
	}
	
	private boolean checkMulticast(Callback context)
		{
			// Is someone is trying to trigger a multi command?
			if (m_multicastModeON)	returnPluginError(context, "Multicast in progress");
			// Sends the error and returns true during a multicast, so callers only need to return.
			return m_multicastModeON;
		}
	
	/**
	 * Decides where a scan ends: SCAN_ONLY reports networks to the scan callback, PATH_FINDING
	 * hands the SSID list to PathFinder for the running job.
	 */
	private scanPurpose m_scanPurposeIs = scanPurpose.SCAN_ONLY;
	
	private boolean scanWifi()
		{
	
			// Dispatches on the radio state: waiting states register m_stateChangeReceiver,
			// UNKNOWN reports according to the purpose, and ENABLED or any other value starts the
			// scan.
			switch (m_wifiManager.getWifiState())
				{
					case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
						// If enabling is refused, the purpose decides the report; either way
						// control falls through into the DISABLING and ENABLING cases, because
						// there is no break, and waits for a state change.
						if (!m_wifiManager.setWifiEnabled(true))
							switch (m_scanPurposeIs)
								{
									case SCAN_ONLY:
										returnPluginError(m_scanCallbackContext, "Cannot enable the wifi");
										break;
		
									// For a job, a failed enable does not stop the run: PathFinder
									// works from whatever scan results the system still has.
									case PATH_FINDING:
										getResultList();
										break;
		
									default:
										// DO NOT GO TO SCAN, BUT WAIT FOR ACTIVATE(ENABLED WIFI)
										break;
								}
						// wait for the wifi to be enabled
					case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
					case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
						// The receiver stays registered across intermediate changes;
						// checkWifiState unregisters it once Wi-Fi is enabled.
						getApplicationContext().registerReceiver(m_stateChangeReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
						break;
	
					case android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN:
						switch (m_scanPurposeIs)
							{
								case SCAN_ONLY:
									returnPluginError(m_scanCallbackContext, "Wifi state unknown");
									break;
		
								case PATH_FINDING:
									getResultList();
									break;
		
								default:
			
									break;
							}
						// Only the UNKNOWN state returns false; the waiting states return true
						// because the scan continues later.
						return false;

					case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
					default:
						return startScan();
	
				}
			return true;
		}
	
	private BroadcastReceiver	m_stateChangeReceiver			= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{				
				checkWifiState();
			}
	};

	/**
	 * In mock mode readiness means a non-empty mock SSID instead of the real radio state; until
	 * the condition holds, the broadcast is ignored and the receiver stays registered.
	 */
	private void checkWifiState() {
		if (m_httpMockData.isMockEnabled()) {
			if (m_httpMockData.isConnectedSsid()) {
				getApplicationContext().unregisterReceiver(m_stateChangeReceiver);
				startScan();
			}
		} else if (m_wifiManager.getWifiState() == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
			getApplicationContext().unregisterReceiver(m_stateChangeReceiver);
			startScan();
		}
	}

	private boolean startScan()
		{
			// A refused scan request ends SCAN_ONLY with an error; PATH_FINDING continues with the
			// last available results, and any other purpose goes on to wait for a broadcast.
			if (!m_httpMockData.isMockEnabled() && !m_wifiManager.startScan())		switch (m_scanPurposeIs)
				{
					case SCAN_ONLY:
						returnPluginError(m_scanCallbackContext, "Cannot start a Wifi scan");
						return false;
	
					case PATH_FINDING:
						getResultList();
						return true;
	
					default:
	
						break;
				}
	
			IntentFilter	intentFilter	= new IntentFilter();
			intentFilter.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			// The result receiver is one-shot: it unregisters itself on the first broadcast.
			getApplicationContext().registerReceiver(m_scanResultReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
			if (m_httpMockData.isMockEnabled())
			{
				// In mock mode no system broadcast arrives, so a Timer delivers an empty intent to
				// the receiver after 100 ms.
				Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						m_scanResultReceiver.onReceive(getApplicationContext(), new Intent());
					}
				},100);
			}
	
			return true;
		}
	
	private BroadcastReceiver	m_scanResultReceiver			= new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
				{
					// Unregistering first keeps the receiver one-shot, so each scan request yields
					// at most one report.
					getApplicationContext().unregisterReceiver(this);
		
					switch (m_scanPurposeIs)
						{
							case SCAN_ONLY:
								scanResult();
								break;
	
							case PATH_FINDING:
								getResultList();
								break;
				
							default:
								
								break;
						}
				}
		};

		/**
		 * Receives the outcome of GPSHandler.validateGPSDevice as a "gpsAvailability" broadcast
		 * carrying a boolean "success" extra; it unregisters itself before acting.
		 */
		private BroadcastReceiver m_receiverLocationAvailability = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent)
			{
				getApplicationContext().unregisterReceiver(this);
				String action = intent.getAction();
				// On success the stored scope picks scanWifi or the queue replay; on failure only
				// the scan callback is answered, even when the scope was the queue.
				if("gpsAvailability".equals(action)){
					boolean success = intent.getBooleanExtra("success", false);
					if(success){
						//if the user activate the GPS then we can procceed as wanted by the current scope
						if(m_gpsPermissionRequestScope == ENABLE_GPS_CODE_SCOPE_SCAN_WIFI)
							scanWifi();
						else if (m_gpsPermissionRequestScope == ENABLE_GPS_CODE_SCOPE_RESUME_NETWORK_QUEUE)
							onResumeNetworkRequestQueue(true, false, false);
					}
					else
						returnPluginError(m_scanCallbackContext, "Cannot enable the wifi");
				}
			}

		};

	private void returnPluginError(Callback context, String message)
	{
		// Errors keep the callback open by default, so the same callback can still receive later
		// results.
		returnPluginError(context, message, true);
	}

	private void returnPluginError(Callback context, String message, boolean bKeepCallback)
		{
			// The payload is {"err": message}.
			JSONObject response = null;
			try
				{
					response = new JSONObject();
					response.put("err", message);
				}
			catch (JSONException e)
				{
					e.printStackTrace();
				}
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, response);
			result.setKeepCallback(bKeepCallback);
			context.sendPluginResult(result);
			Log.d(TAG, "returnPluginError: " + message);
		}

	private void returnPluginSuccess(Callback context)
	{
		// A boolean second argument binds to the boolean overload below, not to the Object
		// overload, because Java prefers the primitive match.
		returnPluginSuccess(context, true);
	}
	private void returnPluginSuccess(Callback context, boolean bKeepCallbackContext)
	{
		PluginResult result = new PluginResult(PluginResult.Status.OK);
		result.setKeepCallback(bKeepCallbackContext);
		context.sendPluginResult(result);
		Log.d(TAG, "returnPluginSuccess done");
	}

	/**
	 * Chooses the payload type from the runtime class of message: arrays, objects and strings are
	 * sent as such, anything else as an OK result without payload.
	 */
	private void returnPluginSuccess(Callback context, Object message)
	{
		PluginResult result;
		String textToLog;
		if (message instanceof JSONArray)
		{
			JSONArray received = (JSONArray) message;
			result = new PluginResult(PluginResult.Status.OK, received);
			textToLog		= received.toString();
		}
		else if (message instanceof JSONObject)
		{
			JSONObject received = (JSONObject) message;
			textToLog		= received.toString();
			result = new PluginResult(PluginResult.Status.OK, received);
		}
		else if(message instanceof  String){
			textToLog = (String) message;
			result = new PluginResult(PluginResult.Status.OK, textToLog);
		}
		else {
			Log.d(TAG, "COMPLEX SUCCESS!!!! " + message.getClass().getCanonicalName() + "stringify: " + message.toString());
			result = new PluginResult(PluginResult.Status.OK);
			textToLog	= "";
		}

		Log.d(TAG, "SUCCESS result: " + textToLog);
		result.setKeepCallback(true);
		context.sendPluginResult(result);
	}
	
	/**
	 * Runs one PathFinder round for the job: it collects the scanned SSIDs, lets PathFinder read
	 * stored product keys, and routes PathFinder's outcomes into m_multicastArgs, the job and
	 * discovery.
	 */
	private void getResultList()
		{
			ArrayList<String>		SSIDList	= new ArrayList<String>();

			if (m_httpMockData.isMockEnabled())
			{
				SSIDList.add("ABB-90-70-65-40-2d-61");
			}
			else
			{
				for (ScanResult scanResult : m_wifiManager.getScanResults())
				{
					SSIDList.add(scanResult.SSID);
				}
			}

			// The decorator answers PathFinder's key questions from SecureTokenServer using the
			// false key set, the same set connectToWiFi and requestWiFiConnection use.
			PathFinder pathFinder = new PathFinder(m_activity, m_wifiManager);
			pathFinder.setSecretDecorator(new PathFinder.SecretDecorator()
			{
				@Override public boolean isAvailable(String SSID)
				{
					return SecureTokenServer.isProductKeyAvailable(m_activity, SSID, false);
				}
	
				@Override public String get(String SSID)
				{
					return SecureTokenServer.getProductKey(m_activity, SSID, false);
				}
			});
			pathFinder.init(m_multicastArgs.programmed, SSIDList, m_networkHolder, new PathFinder.PathFinderListener() {

				@Override
				public boolean isBanned(String SSID) {
					// Treats a missing context or banned list as nothing banned.
					return !(m_multicastArgs == null || m_multicastArgs.banned == null) && m_multicastArgs.banned.contains(SSID);
				}

				@Override
				public void setBanned(String SSID) {
					if (!(m_multicastArgs == null || m_multicastArgs.banned == null))
						m_multicastArgs.banned.add(SSID);
				}

				@Override
				public void setPermissionDenied(String SSID) {
					if (!(m_multicastArgs == null || m_multicastArgs.permissionDenied == null))
						m_multicastArgs.permissionDenied.add(SSID);
				}

				@Override
				public void receiveFailedSSIDs(ArrayList<String> failedSSIDs) {
					// With a job, failures go to the job, which reports through jobListener;
					// without one, the multicast ends here and the caller gets a result per failed
					// SSID.
					if (m_multicastJob != null)
						m_multicastJob.fail(failedSSIDs, m_multicastArgs.permissionDenied);
					else
					{
						/*
						 * No job running: answer the pending request with a not-found status for every failed SSID.
						 */
						unbindProcessFromNetwork();
						m_multicastModeON = false;
						try
						{
							// One shared object with status 404 and data "{}" is stored for every
							// failed SSID, added to any responses already collected in earlier
							// rounds.
							JSONObject dummyResponse = new JSONObject("{'status': -1,'data': null}");
							dummyResponse.put("status", HttpURLConnection.HTTP_NOT_FOUND);
							dummyResponse.put("data", "{}");
							m_responses	= m_responses != null ? m_responses : new JSONObject("{}");
							for (String ssid : failedSSIDs)
							{
								m_responses.put(ssid, dummyResponse);
							}
						}
						catch (JSONException e)			{			e.printStackTrace();		}

						// The callback is removed from the map before answering, and m_responses
						// is cleared afterwards so the next multicast starts empty.
						Callback	callback	= m_multiHttpCallbackContextMap.get(m_multicastArgs.callbackId);
						m_multiHttpCallbackContextMap.remove(m_multicastArgs.callbackId);		//Clear ID after responding
						PluginResult result = new PluginResult(PluginResult.Status.OK, m_responses);
						callback.sendPluginResult(result);
						m_responses = null;
					}
				}

				@Override
				public void launchDNSSD(String SSID) {
					// In mock mode the mocked SSID is marked connected after discovery starts, so
					// PathFinder does not keep retrying the connection.
					launchRestDiscovery(SSID);
					// In MOCK MODE IF REST DISCOVERY SUCCESS THE MOCKED SSID IS SETTED TO ALLOW AND AVOID PATHFINDER LOOP.
					if (m_httpMockData.isMockEnabled() && !m_httpMockData.getConnectedSsid().equalsIgnoreCase(WiFiHandler.MockConnectedSsid))
						m_httpMockData.setConnectedSsid(WiFiHandler.MockConnectedSsid);
				}
			});
			pathFinder.connectToWiFiAndDiscovery();
		}

	/**
	 * Turns scan results into {level, SSID, BSSID, hasWEP, hasWPA, hasWPA2} objects; security
	 * flags come from substring tests on the capabilities string, and mock mode yields one fixed
	 * entry.
	 */
	private void scanResult()
		{
			JSONArray jsonarray = new JSONArray();
			if (m_httpMockData.isMockEnabled()) {
				JSONObject json = new JSONObject();
				try {
					 json.put("level", "-11");
					 json.put("SSID", "ABB-90-70-65-40-2d-61");
					 json.put("BSSID", "ABB-90-70-65-40-2d-61");
					 json.put("hasWEP", false);
					 json.put("hasWPA", false);
					 json.put("hasWPA2", true);
	
				} catch (JSONException e) {
					Log.w(TAG, e);
				}
	
				jsonarray.put(json);
			}
			else {
				for (ScanResult result : m_wifiManager.getScanResults()) {
					JSONObject json = new JSONObject();
					try {
						 json.put("level", result.level);
						 json.put("SSID", result.SSID);
						 json.put("BSSID", result.BSSID);
						 json.put("hasWEP", result.capabilities.contains("WEP"));
						 json.put("hasWPA", result.capabilities.contains("WPA-"));
						 json.put("hasWPA2", result.capabilities.contains("WPA2-"));
						jsonarray.put(json);
	
						Log.d(TAG, "FOUND: " + result.SSID + " level: " + result.level);
					} catch (JSONException e) {
						Log.w(TAG, e);
					}
				}
			}

			// Merge mode only while startWifiScan's array exists; a one-shot scan reports just
			// this scan.
			if (m_currentWifiScanResults != null)
			{
				try
				{
					//Logic to update series
					int nNbEntries = m_currentWifiScanResults.length();
					// Every known network is first set to Integer.MIN_VALUE, so networks missing
					// from this scan sort last and report that level until seen again.
					for (int i=0; i<nNbEntries; i++)
					{
						m_currentWifiScanResults.getJSONObject(i).put("level", Integer.MIN_VALUE);
					}
					int nNewNbEntries = jsonarray.length();
					for (int i=0; i<nNewNbEntries; i++)
					{
						JSONObject newEntry = jsonarray.getJSONObject(i);
						String BSSID = newEntry.getString("BSSID");
						boolean bFound = false;
						// Matched by BSSID ignoring case; a match replaces the old entry,
						// otherwise the network is appended. Entries are never removed while
						// merging.
						for (int j=0; j<m_currentWifiScanResults.length() && !bFound; j++)
						{
							JSONObject currentEntry = m_currentWifiScanResults.getJSONObject(j);
							String currentBSSID = currentEntry.getString("BSSID");
							if (currentBSSID.equalsIgnoreCase(BSSID))
							{
								bFound = true;
								m_currentWifiScanResults.put(j, newEntry);
							}
						}
						if (bFound == false)
						{
							m_currentWifiScanResults.put(newEntry);
						}
					}
					ArrayList<JSONObject> objectList = new ArrayList<JSONObject>();
					int nNbEntriesFinal = m_currentWifiScanResults.length();
					for (int i=0; i<nNbEntriesFinal; i++)
					{
						objectList.add(m_currentWifiScanResults.getJSONObject(i));
					}
			        // Descending by level. Example: stored A at -40 and B at -70, scan sees B at
			        // -60 and C at -50: A drops to MIN_VALUE, B becomes -60, C is added, order C,
			        // B, A.
			        Collections.sort(objectList, new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject lhs, JSONObject rhs) {
							Integer nLhsLevel = Integer.MIN_VALUE;
							Integer nRhsLevel = Integer.MIN_VALUE;
							try {
								nLhsLevel = lhs.getInt("level");
							} catch (JSONException e) {
							}
							try {
								nRhsLevel = rhs.getInt("level");
							} catch (JSONException e) {
							}
							// An entry without a readable level compares as Integer.MIN_VALUE, so
							// it sorts with the unseen networks.
							return nRhsLevel.compareTo(nLhsLevel);
						}
					});
					m_currentWifiScanResults = new JSONArray();
					for(JSONObject jsonObject : objectList)
					{
						m_currentWifiScanResults.put(jsonObject);
						Log.d(TAG, "SORTED-MERGED RESULT: " + jsonObject.get("SSID") + " level: " + jsonObject.get("level"));
					}
				}
	 			catch (JSONException jsonException)
				{
					// Any JSON error during the merge discards the accumulated list and starts
					// over empty.
					m_currentWifiScanResults = new JSONArray();
				}
			}
			// After stopWifiScan a late result is dropped instead of reaching the caller.
			if (m_bStopScanRequested == false)
			{
				if (m_currentWifiScanResults != null)
				{
					returnPluginSuccess(m_scanCallbackContext, m_currentWifiScanResults);
				}
				else
				{
					returnPluginSuccess(m_scanCallbackContext, jsonarray);
				}
			}
		}
	
	/**
	 * Starts the connection described by m_wifiConnectArgs, which must be set; below Q it uses the
	 * configuration path and watchdog, on Q and later a WiFiHandler request whose outcome resumes
	 * the network queue.
	 */
	private boolean connectToWiFi() throws JSONException
	{
		boolean rc;

		if (m_httpMockData.isMockEnabled()) {
			return connectToWiFiMocked();
		}

		String			SSID	= m_wifiConnectArgs.getString(0);
		String			pwd		= m_wifiConnectArgs.getString(1);
		Log.d(TAG, "Trying to connect to ssid: " + SSID );
		// A password of "*" is replaced with the stored product key for that SSID.
		if(pwd.equalsIgnoreCase("*"))
		{
			pwd = SecureTokenServer.getProductKey(m_activity, SSID, false);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			rc	= justConnectToWifi(SSID, pwd);
		}
		else
		{
			// Already on the SSID: the caller succeeds and the queue is left as it is.
			if (WiFiHandler.ssidAlreadyAssociated(m_activity, SSID))
			{
				Log.d(TAG, "Requested ssid " + SSID + " already connected");
				m_wifiConnectArgs = null;
				returnPluginSuccess(m_connectCallbackContext);
				rc	= true;
			}
			else
			{
				WiFiHandler.connectToWifi(m_activity, SSID, pwd, new WiFiHandler.OnWifiConnectionListener() {
					@Override
					public void onConnected() {
						// Either outcome clears the arguments first, so a new connectWifi is
						// accepted; an error passes bSuccess false, which shows the chooser again.
						m_wifiConnectArgs = null;
						onResumeNetworkRequestQueue(true, false, true);
					}

					@Override
					public void onConnectionError() {
						m_wifiConnectArgs = null;
						onResumeNetworkRequestQueue(false, false, true);
					}
				});
				rc	= true;
			}
		}
		return rc;
	}

	/**
	 * Simulates a successful connection: records the SSID as the mock connected SSID, then answers
	 * like the real path of the running Android version.
	 */
	private boolean connectToWiFiMocked() throws JSONException
	{
		String	SSID = m_wifiConnectArgs.getString(0);
		Log.d("MOCK","connectToWifi mocked on ssid: " + SSID);

		m_wifiConnectArgs = null;
		m_httpMockData.setConnectedSsid(SSID);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			returnPluginSuccess(m_connectCallbackContext);
		}
		else
		{
			onResumeNetworkRequestQueue(true, false, true);
		}
		return true;
	}

	private void eraseJobs(String jobId)
	{
		// During a multicast the ids are only recorded; jobListener or
		// startOverWithRemainingUndiscovered removes them when the job ends.
		if (m_multicastModeON)
			{
					if (jobId != null)
						m_erasingJobs.add(jobId);
					else
						m_erasingJobs.addAll(m_jobs.keySet());
			}
		else
			{
					// Multicast mode is switched on around the removal, so entry points checking
					// it are refused while it runs.
					m_multicastModeON	= true;
					if (jobId != null)
						m_jobs.remove(jobId);
					else
						{
							m_jobs			= Collections.synchronizedMap(new HashMap<String, Job>());
							m_erasingJobs	= Collections.synchronizedList(new ArrayList<String>());
							m_multicastJob = null;
						}
					m_multicastModeON	= false;
			}
	}
	
	/**
	 * After discovery from connectedSSID, splits the programmed SSIDs into reachable and not yet
	 * discovered, then runs the job on the reachable ones bound to a Wi-Fi network.
	 */
	private void handleDiscovered(final String connectedSSID)
		{
			final HashMap<String, String>	connectableSSIDS	= new HashMap<String, String>();
			if (!m_multicastArgs.discoveredSSIDs.isEmpty())
				{
					for (String SSID : m_multicastArgs.programmed)
						if (m_multicastArgs.discoveredSSIDs.containsKey(SSID))
							{
								Log.d(TAG, "Preparing Execution of reachable devices.");
								// Null placeholders keyed "callbackId|SSID" count the devices of
								// this round. Example: job id 42 with devices A and B gives map
								// size 3, and the response receiver finishes the round when the
								// size drops back to 1.
								m_multiHttpCallbackContextMap.put(m_multicastArgs.callbackId + "|" + SSID, null);
								connectableSSIDS.put(SSID, m_multicastArgs.discoveredSSIDs.get(SSID));
							}
						else
							{
								Log.d(TAG, "Adding unreachable for later iterations");
								m_multicastArgs.undiscovered.add(SSID);
							}
					if (m_httpMockData.isMockEnabled())
					{
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								m_multicastJob.setCurrentIteration(connectableSSIDS, connectedSSID, null, null);
								if (!m_multicastJob.executeJob())
								{
									m_multicastArgs.undiscovered	= new ArrayList<String>();
									m_multicastJob.fail(m_multicastArgs.programmed, m_multicastArgs.permissionDenied);
								}
							}
						}, 100);
					}
					else
					{
						/*
						 * Bind the process to the wifi network before executing the job
						 */
						final ConnectivityManager	cm	= (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
						// The process is bound to the first Wi-Fi network that becomes available
						// and the callback is unregistered at once, so this fires one time per
						// round.
						cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), new ConnectivityManager.NetworkCallback()
						{
							@Override public void onAvailable(Network network)
							{
								cm.unregisterNetworkCallback(this);
								Log.d(TAG, "is network bound: " + (cm.bindProcessToNetwork(network)));
								m_multicastJob.setCurrentIteration(connectableSSIDS, connectedSSID, network, null);
								// A job that cannot start fails for all programmed SSIDs; emptying
								// undiscovered first makes jobListener finish instead of starting
								// another round.
								if (!m_multicastJob.executeJob())
									{
										m_multicastArgs.undiscovered	= new ArrayList<String>();
										m_multicastJob.fail(m_multicastArgs.programmed, m_multicastArgs.permissionDenied);
									}
							}
						});
					}
				}
			else
				{
					// Nothing discovered: every programmed SSID is retried later, the current SSID
					// is banned from path finding, and the round counts as a discovery failure in
					// jobListener.
					m_multicastArgs.undiscovered = m_multicastArgs.programmed;
					m_multicastArgs.banned.add(connectedSSID);
					m_multicastJob.setDiscoveryFailed(true);
					m_multicastJob.m_listener.onJobCompleted(m_multicastJob);
				}
		}
	
	private void startOverWithRemainingUndiscovered()
		{
			// On Q and later no scan-based retry is made: the job closes with its current state
			// and the caller gets it, using the same erase and ETH_CONFIG handling as jobListener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					/**
					 * Close the last job
					 */
					JSONObject	jobJSON	= m_multicastJob.serialize();
					m_multicastJob			= null;
					unbindProcessFromNetwork();
					Callback callback = m_multiHttpCallbackContextMap.get(m_multicastArgs.callbackId);
					m_multiHttpCallbackContextMap.remove(m_multicastArgs.callbackId);		//Clear ID after responding
					/**
					 * ================= Delay Set Processing ===================
					 */
					if (m_erasingJobs.size() > 0)
					{
						/**
						 * Check also if the active job has been erased
						 */
						m_jobs.keySet().removeAll(m_erasingJobs);
						m_erasingJobs = Collections.synchronizedList(new ArrayList<String>());

						if (!m_jobs.containsKey(m_multicastArgs.callbackId))
						{
							try
							{
								jobJSON.put("noStore", true);
							}
							catch (JSONException e)		{		}
						}
					}
					if (jobJSON.optString("name").equalsIgnoreCase("ETH_CONFIG"))
						m_discoveryNeededForIpConfigurationChange = true;
						/**
						 * ==========================================================
						 */
						m_multicastModeON	= false;
						callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, jobJSON));
					return;
				}

			Log.d(TAG, "Starting to treat undiscovered devices, IF THE REST CALLS ARE DONE!!!");
			// Below Q the undiscovered SSIDs become the new targets and a PATH_FINDING scan starts
			// after location validation, leading to getResultList.
			m_multicastArgs.programmed	= m_multicastArgs.undiscovered;
 			m_multicastArgs.undiscovered	= new ArrayList<String>();
			m_multicastArgs.discoveredSSIDs	= new HashMap<String, String>();
			m_scanPurposeIs = scanPurpose.PATH_FINDING;

			m_gpsPermissionRequestScope = ENABLE_GPS_CODE_SCOPE_SCAN_WIFI;
			GPSHandler.validateGPSDevice(m_activity, m_receiverLocationAvailability);
		}
	
	private enum scanPurpose	{		SCAN_ONLY, PATH_FINDING		}
	
	private void launchRestDiscovery(String SSID)
		{
			// The false argument marks a job discovery, while genericHttpRequest passes true for a
			// single request; both share m_discoveryCounterListener.
			PlantDiscovery	restDiscovery	= new PlantDiscovery(m_activity);
			restDiscovery.setDiscoveryListener(m_restDiscoveryResultListener, m_discoveryCounterListener, false);
			restDiscovery.getPlantFromInverter(SSID, null);
		}

	private void genericMultiCastCommandRequest() {
		// Without the flag, the connectivity check always runs.
		genericMultiCastCommandRequest(false);
	}

	private void genericMultiCastCommandRequest(boolean ignoreConnectivityCheck)
		{
			// Skipping the check assumes the current network is right and starts discovery from
			// the associated SSID.
			if(ignoreConnectivityCheck){
				Log.d(TAG, "Ignore connectivity check required. Assuming being connected");
				m_multicastArgs.programmed = (ArrayList<String>) m_multicastArgs.SSIDs;
				launchRestDiscovery(WiFiHandler.getSsidAlreadyAssociated(m_activity));
				return;
			}


			// Discovery starts only when Wi-Fi is connected and associated with one of the job's
			// SSIDs; otherwise all of them count as undiscovered, which closes the job on Q and
			// later or scans below Q.
			if (WiFiHandler.isWifiConnected(m_activity) && WiFiHandler.ssidAlreadyAssociated(m_activity, m_multicastArgs.SSIDs))
				{
					Log.d(TAG, "Wifi is connected.");
					m_multicastArgs.programmed	= (ArrayList<String>) m_multicastArgs.SSIDs;
					launchRestDiscovery(WiFiHandler.getSsidAlreadyAssociated(m_activity));
				}
			else
				{
						Log.d(TAG, "Wifi is not connected.");
						m_multicastArgs.undiscovered	= (ArrayList<String>) m_multicastArgs.SSIDs;
						startOverWithRemainingUndiscovered();
				}
		}

	private PlantDiscovery.DiscoveryResultsListener m_restDiscoveryResultListener = new PlantDiscovery.DiscoveryResultsListener()
	{
		@Override
		public void receiveDiscoveryResults(HashMap<String, String> result, String previousSSID, int statusCode )
		{
			// Discovered plants are recorded, and a 401 marks the SSID discovery started from as
			// permission denied.
			m_networkHolder.addNewPlant(new ArrayList<String>(result.keySet()));
			m_multicastArgs.setDiscoveredSSIDs(result);
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				m_multicastArgs.permissionDenied.add(previousSSID);
			handleDiscovered(previousSSID);
		}

	};

	/**
	 * Shared by every PlantDiscovery created here, so the counter, the ETH_CONFIG flag and the
	 * cache span jobs and single requests.
	 */
	private PlantDiscovery.DiscoveryCounterListener m_discoveryCounterListener = new PlantDiscovery.DiscoveryCounterListener()
	{
		boolean isSingleCall;

		@Override
		public void setSingleCall(boolean bSingleCall)
		{
			isSingleCall = bSingleCall;
		}

		@Override
		public HashMap<String, String> getDiscoveryCache()
		{
			return m_plantDiscoveryCache;
		}

		@Override
		public void setDiscoveryCache(HashMap<String, String> discoveryCacheHashMap)
		{
			m_plantDiscoveryCache = discoveryCacheHashMap;
		}

		@Override
		public boolean isCacheValid()
		{
			return (m_discoveryNeededForIpConfigurationChange == false);
		}

		@Override
		public boolean needsDiscovery()
		{
			// Example: after 16 calls to increaseDiscoveryCounter without discoveryDone, the
			// counter is 16 and discovery is required.
			return (m_discoveryCounter > 15) || m_discoveryNeededForIpConfigurationChange;
		}

		@Override
		public void discoveryDone()
		{
			m_discoveryCounter = 0;
			m_discoveryNeededForIpConfigurationChange = false;
		}

		@Override
		public void increaseDiscoveryCounter()
		{
			m_discoveryCounter++;
		}
	};
	
	private boolean genericHttpRequest(String callbackId, String surl, String payload, String config, HttpMethod httpType)
		{
			// Normal entry point; forced failure is only requested by onResumeNetworkRequestQueue.
			return genericHttpRequest(callbackId, surl, payload, config, httpType, false);
		}

	/**
	 * This implementation uses async discovery.
	 */
	private boolean  genericHttpRequest(String callbackId, String surl, String payload, String config, HttpMethod httpType, boolean bForceFailure)
	{
		// Forced failure answers the stored callback with status 500, empty data and headers, and
		// removes it, without any network activity.
		if(bForceFailure)
		{
			//simply return the error for all the request of this type
			JSONObject response = new JSONObject();
			try {
				response.put("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				response.put("data", "{}");
				response.put("headers", "{}");
			} catch (JSONException e) {
			}

			Callback context;
			switch (httpType)
			{
				case GET:
					context = m_httpGETCallbackContextMap.get(callbackId);
					m_httpGETCallbackContextMap.remove(callbackId);
					break;
				case POST:
					context = m_httpPOSTCallbackContextMap.get(callbackId);
					m_httpPOSTCallbackContextMap.remove(callbackId);
					break;
				case PUT:
					context = m_httpPUTCallbackContextMap.get(callbackId);
					m_httpPUTCallbackContextMap.remove(callbackId);
					break;
				default:
					return false;
			}
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, response);
			context.sendPluginResult(pluginResult);

			return true;
		}

		// The URL's host is resolved to an address by a single-call discovery; the request runs
		// from the discovery callback.
		final String	host	= Uri.parse(surl).getHost();
		PlantDiscovery discovery = new PlantDiscovery(m_activity);

		discovery.setDiscoveryListener(new PlantDiscovery.DiscoveryResultsListener()
		{
			@Override
			public void receiveDiscoveryResults(HashMap<String, String> result, String previousSSID, int responseStatus)
				{
					String	url	= surl;
					String hostname = host;

					String ipAddressFound = result.get(hostname);
					Log.d(TAG, "Discovered IP for " + host + " , found: " + ipAddressFound);
					// No address found: with "strict": true in config the request fails;
					// otherwise, or when config is missing or cannot be parsed, the default device
					// address is used.
					if (ipAddressFound == null || ipAddressFound.isEmpty())
					{
						try {
							JSONObject configJO = new JSONObject(config);
							if (configJO.optBoolean("strict", false)  == true)
								ipAddressFound = null;
							else
								ipAddressFound = Configuration.DEFAULT_HOST_IP_ADDRESS;
						}
						catch (Exception e)	{	ipAddressFound = Configuration.DEFAULT_HOST_IP_ADDRESS;	}
					}
					// Strict miss: the caller gets status 502 as an error and its callback is
					// removed.
					if (ipAddressFound == null)
					{
						JSONObject response = new JSONObject();
						try
						{
							response.put("status", HttpURLConnection.HTTP_BAD_GATEWAY);
							response.put("data", "{}");
							response.put("headers", "{}");
						}
						catch (JSONException e) {}
						Callback context;
						switch (httpType)
						{
							case GET:
								context = m_httpGETCallbackContextMap.get(callbackId);
								m_httpGETCallbackContextMap.remove(callbackId);
								break;
							case POST:
								context = m_httpPOSTCallbackContextMap.get(callbackId);
								m_httpPOSTCallbackContextMap.remove(callbackId);
								break;
							case PUT:
								context = m_httpPUTCallbackContextMap.get(callbackId);
								m_httpPUTCallbackContextMap.remove(callbackId);
								break;
							default:
								return ;
						}

						PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, response);
						context.sendPluginResult(pluginResult);
					}
					else {

						// For an IP-literal host the device id comes from the associated SSID, or
						// "invalid_device_id" when none; otherwise it comes from the host name.
						if (url.contains(TEMPLATE_URL_DEVICE_ID_PARAM_NAME))
						{
							if (Patterns.IP_ADDRESS.matcher(host).matches()) {
								String apSSID = WiFiHandler.getSsidAlreadyAssociated(m_activity);
								if (apSSID == null){
									apSSID = "invalid_device_id";
								}
								url = surl.replace(TEMPLATE_URL_DEVICE_ID_PARAM_NAME, DeviceUtil.extractDeviceId(apSSID));
							} else {
								url = surl.replace(TEMPLATE_URL_DEVICE_ID_PARAM_NAME, DeviceUtil.extractDeviceId(host));
							}
						}

						JSONObject httpAsynkTaskBody = EmbeddedHttpAsyncTask.convertToHttpAsynkTaskBody(config,
								url, payload, httpType.name(), host /* device ID ? */, ipAddressFound);
						// The body carries the host as its hostname and the discovered address;
						// getDesiredNetwork picks the network and auth from its requestType.
						getDesiredNetwork(callbackId, httpAsynkTaskBody);

					}
				}
		}, m_discoveryCounterListener, true);

		Log.d(TAG, "Request PlantDiscovery for single call, host: " +host);
		discovery.getPlantFromInverter(null, host);//we request discovery to obtain the address for the given host, obviously params is not related with ssid

		return true;
	}

	/**
	 * Binds the network matching the request type and executes the http request on it.
	 */
	private void getDesiredNetwork(final String callbackId, final JSONObject httpAsynkTaskBody)
	{
		/**
		 * Configurate Network
		 */
		String			type	= httpAsynkTaskBody.optString("requestType", null);
		// Chooses the network and authentication from the body's requestType, then sends the
		// request on the bound network; the answer arrives later in m_httpResponseReceiver.
		final NetworkBinder.NetworkType networkType;

		// Absent or "inv" means a device on Wi-Fi; any other type uses the default network.
		if( type != null && !type.equalsIgnoreCase("inv") ){
			networkType = NetworkBinder.NetworkType.Default;
		}else{
			networkType = NetworkBinder.NetworkType.Wifi;
		}

		final String requestType = type;

		NetworkBinder.bindNetwork(m_activity, networkType, new NetworkBinder.BinderCallback() {
			@Override
			public void execute(Network network) {
				/**
				 * Activate the BroadCast Receiver if is not activated
				 */
				if (m_isRegistered == false)
				{
					//Need to init once time
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction("ABB_EMBEDDED_HTTP_ASYNC_TASK");
					getApplicationContext().registerReceiver(m_httpResponseReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
					m_isRegistered = true;
				}

				String	destinationUrl		= httpAsynkTaskBody.optString("hostname");

				if (destinationUrl.isEmpty())
					Log.d(TAG, "empty SSID provided. The url doesn't refer to an hostname but to an ip address");

				// In multicast mode the host is appended to the id so the receiver can key each
				// device's response; single requests keep the plain id used in the method maps.
				String theCallbackId = (m_multicastModeON)? callbackId + "|" + destinationUrl : callbackId;

				EmbeddedHttpAsyncTask httpAsyncTask = new EmbeddedHttpAsyncTask(m_activity, theCallbackId, null,
						network);

				if (requestType != null && !requestType.equalsIgnoreCase("inv"))
				{
					TokenDecoration tokenDec = null;
					// "av" adds the app token; "basicauth" adds the logged-in user's credentials
					// when a user is logged in; other types are sent undecorated.
					if (requestType.equalsIgnoreCase("av"))
					{//Application Access Token Secure
						tokenDec = new TokenDecoration(m_activity, SecureTokenServer.idType.BY_AV_TOKEN);
						tokenDec.setTokenDecorator(httpAsyncTask);
					}
					else if (requestType.equalsIgnoreCase("basicauth"))
					{
						String userName, password;
						SecureTokenServer secureTokenServer = SecureTokenServer.getInstance(m_activity);
						userName = secureTokenServer.getLoggedInUser();
						if (userName != null)
						{
							password = secureTokenServer.getUserPassword(userName);
							BasicAuthDecoration basicAuthDec = new BasicAuthDecoration(userName, password);
							basicAuthDec.setBasicAuthDecorator(httpAsyncTask);
						}
					}
				}
				else //Invent. Access Token Secure - This is the only one that require a product key.
				{
					// Device requests get the device token and the product key stored for the
					// destination host.
					TokenDecoration		tokenDec		= new TokenDecoration(m_activity, SecureTokenServer.idType.BY_INV_TOKEN);
					tokenDec.setTokenDecorator(httpAsyncTask);

					ProductKeyDecoration	pkd			= new ProductKeyDecoration(m_activity, destinationUrl);
					pkd.setProductKeyDecorator(httpAsyncTask);
				}

				httpAsyncTask.execute(httpAsynkTaskBody);
			}
		});

	}

	/**
	 * Releases the binding of the process to a specific network.
	 */
	private void unbindProcessFromNetwork()
		{
			// Drops the process binding, but only once a Wi-Fi network is reported available; the
			// callback then unregisters itself.
			ConnectivityManager	cm	= (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			cm.requestNetwork(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), new ConnectivityManager.NetworkCallback()
			{
				@Override public void onAvailable(Network network)
				{
					cm.bindProcessToNetwork(null);
					cm.unregisterNetworkCallback(this);
				}
			});
		}

	/**
	 * Turns each finished request into {status, data, headers}: multicast responses collect in
	 * m_responses, single responses answer their own callback.
	 */
	private BroadcastReceiver	m_httpResponseReceiver				= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
			{
			String	action	= intent.getAction();
			if (action.equalsIgnoreCase("ABB_EMBEDDED_HTTP_ASYNC_TASK"))
				{
					String	requestCallbackId	= intent.getStringExtra("requestCallbackId");
					// Status defaults to -1 when missing, which counts as an error below; headers
					// default to "{}", and unparseable headers become an empty map.
					int		statusCode			= intent.getIntExtra("statusCode", -1);
					String	message				= intent.getStringExtra("message");
					String	responseHeaders;
					HashMap<String, String>	headersMap;
					try
						{
							responseHeaders	= intent.getStringExtra("responseHeaders");
							responseHeaders	= responseHeaders != null ? responseHeaders : "{}";
							headersMap		= JsonUtils.joToHashmap(new JSONObject(responseHeaders));
						}
					catch (JSONException e)
						{
							headersMap	= new HashMap<String, String>();
						}

					HttpMethod	httpRequestType	= (HttpMethod) intent.getSerializableExtra("requestType");
					Callback	httpCallbackContext	= null;

					JSONObject
									json		= new JSONObject();
					try
						{
							json.put("status", statusCode);
							json.put("data", message);
							json.put("headers", new JSONObject(headersMap));
						}
					catch (JSONException e)
						{
							e.printStackTrace();
						}

					if(m_multicastModeON)
					{
						try
							{
								// The part after "|" in the id is the device key; later rounds add
								// to the same object, which is cleared after the final answer.
								m_responses	= m_responses != null ? m_responses : new JSONObject();
								// Results build up in m_responses across iterations, keyed by the
								// host part of the response id, so devices reached in later rounds
								// are added to the same answer. It is cleared once answered.
								m_responses.put(requestCallbackId.split("\\|")[1], json);
							}
						catch (JSONException e)
							{
								e.printStackTrace();
							}

						m_multiHttpCallbackContextMap.remove(requestCallbackId);
							// A size of 1 means only the job callback is left, so every device of
							// this round has answered.
							if (m_multiHttpCallbackContextMap.size() == 1)
								{
									getApplicationContext().unregisterReceiver(this);
									unbindProcessFromNetwork();

									//Clear/Unset this flag if JOB finished
									m_isRegistered = false;

									// With no undiscovered devices left, the job callback, the
									// part of the id before "|", gets all collected responses;
									// otherwise another round starts.
									if (m_multicastArgs.undiscovered.isEmpty())
										{
											m_multicastModeON	= false;
											Callback callback = m_multiHttpCallbackContextMap.get(requestCallbackId.split("\\|")[0]);
											m_multiHttpCallbackContextMap.remove(requestCallbackId.split("\\|")[0]);
											PluginResult result = new PluginResult(PluginResult.Status.OK, m_responses);
											callback.sendPluginResult(result);
											m_responses = null;
										}
									else
										startOverWithRemainingUndiscovered();
								}
					}
					else
						{
							// A single request is found in the map of its HTTP method and removed;
							// a missing type ends handling without an answer.
							switch (httpRequestType)
							{
								case GET:
									httpCallbackContext	= m_httpGETCallbackContextMap.get(requestCallbackId);
									m_httpGETCallbackContextMap.remove(requestCallbackId);
									break;
								case POST:
									httpCallbackContext	= m_httpPOSTCallbackContextMap.get(requestCallbackId);
									m_httpPOSTCallbackContextMap.remove(requestCallbackId);
									break;
								case PUT:
									httpCallbackContext	= m_httpPUTCallbackContextMap.get(requestCallbackId);
									m_httpPUTCallbackContextMap.remove(requestCallbackId);
									break;
								default:
									return ;
							}

							// Receiver and network binding are released only when all three method
							// maps are empty, so other requests in flight keep them.
							if (areListsEmpty())			// Reply to all requests.
							{
								getApplicationContext().unregisterReceiver(this);
								unbindProcessFromNetwork();
								//Clear/Unset this flag if JOB finished
								m_isRegistered = false;
							}

							if(httpCallbackContext == null)
							{
								Log.d(TAG, "CALLBACK CONTEXT IS NULL!!!!!! PROBABLY URL WAS BAD FORMED. FIX THIS STALL");
							}
							else
							{
								// Only 2xx status codes are sent as OK; any other status,
								// including -1, goes out as an error with the same JSON.
								if (statusCode >= 200 && statusCode <= 299)
									{
										PluginResult result = new PluginResult(PluginResult.Status.OK, json);
										httpCallbackContext.sendPluginResult(result);
									}
								else
									{
										PluginResult result = new PluginResult(PluginResult.Status.ERROR, json);
										httpCallbackContext.sendPluginResult(result);
									}
							}
						}
				}
			}
	};

	/**
	 * Mock state for testing without hardware; both setters copy the value into static fields of
	 * EmbeddedHttpAsyncTask and WiFiHandler so those classes see the same state.
	 */
	public static class HttpMockData {
		private boolean mockEnabled = false;
		private String connectedSsid = "";

		boolean isMockEnabled() {
			return mockEnabled;
		}

		void setMockEnabled(boolean mockEnabled) {
			this.mockEnabled = mockEnabled;
			EmbeddedHttpAsyncTask.MockEnabled = mockEnabled;
			WiFiHandler.MockEnabled = mockEnabled;
		}

		boolean isConnectedSsid() {
			// Connected in mock mode means a non-null, non-empty SSID.
			return ((connectedSsid != null) && !connectedSsid.isEmpty());
		}

		String getConnectedSsid() {
			return connectedSsid;
		}

		void setConnectedSsid(String connectedSsid) {
			this.connectedSsid = connectedSsid;
			WiFiHandler.MockConnectedSsid = connectedSsid;
		}
	}
	
	private WifiManager(Activity activity, boolean MockEnabled)		//Singleton instance
		{
			m_activity			= activity;
			// A fresh Timer is created so the first resetWifiConnectionTimer call has something to
			// cancel.
			m_resetConnectionTimer 				= new Timer();
			m_httpMockData = new HttpMockData();
			m_httpMockData.setMockEnabled(MockEnabled);
			m_connectionCallbackConsumedByTimer	= false;
			m_isRegistered						= false;
			m_httpGETCallbackContextMap			= Collections.synchronizedMap(new HashMap<String, Callback>());
			m_httpPOSTCallbackContextMap		= Collections.synchronizedMap(new HashMap<String, Callback>());
			m_httpPUTCallbackContextMap			= Collections.synchronizedMap(new HashMap<String, Callback>());
			m_multiHttpCallbackContextMap		= Collections.synchronizedMap(new HashMap<String, Callback>());
			m_jobs			= Collections.synchronizedMap(new HashMap<String, Job>());
			m_erasingJobs	= Collections.synchronizedList(new ArrayList<String>());
			m_networkHolder		= new NetworksHolder();
	        m_wifiManager = (android.net.wifi.WifiManager) m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A missing or empty portal_root resource falls back to AV_PROD_ROOT.
			AV_ROOT	= ResourceUtil.getResource(m_activity, PORTAL_ROOT_RESOURCE);
			Log.d("TESTING BUILD TYPE", "Recovered build type: " + AV_ROOT);
			if (AV_ROOT == null || AV_ROOT.isEmpty())
			{
				AV_ROOT = AV_PROD_ROOT;
				Log.d("TESTING BUILD TYPE", "Getting default portal root: " + AV_ROOT);
			}

			m_permissionListener = null;
		}
	
	private boolean areListsEmpty()
		{
			// True when no single GET, POST or PUT callback is pending; multicast placeholders are
			// not counted.
			return m_httpGETCallbackContextMap.isEmpty() && m_httpPOSTCallbackContextMap.isEmpty() && m_httpPUTCallbackContextMap.isEmpty();
		}
	
	private synchronized void resetWifiConnectionTimer()
		{
			// The null check makes repeated calls harmless; a cancelled Timer cannot be reused, so
			// createWifiConnectionTimer always builds a new one.
			if(m_resetConnectionTimer == null) return;
			m_resetConnectionTimer.cancel();
			m_resetConnectionTimer = null;
		}
	
	/**
	 * Whether the association states seen so far referred to the requested SSID; UNKNOWN until one
	 * is seen, and reset after each outcome.
	 */
	private enum sameSSID { SAME_SSID, DIFFERENT_SSID, UNKNOWN }
	
	private sameSSID	m_isSameSSID = sameSSID.UNKNOWN;
	
	/**
	 * Fires when a pre-Q connection has not completed within the deadline: it closes the attempt,
	 * stops listening for supplicant changes and answers from the SSID actually associated now.
	 */
	private class ResetConnectionTimerTask extends TimerTask
		{
			@Override
			public void run()
				{
					Log.d("======WIFI======", "Timer fired. Cannot connect to the wifi network.");
					String	SSID = "";
					try
						{
							SSID = m_wifiConnectArgs.getString(0);
						}
					catch (Exception e)
						{
							e.printStackTrace();
						}
					
					m_isSameSSID = sameSSID.UNKNOWN;
					m_wifiConnectArgs = null;
					// Setting the flag before answering stops the association receiver from
					// answering the same callback again.
					m_connectionCallbackConsumedByTimer = true;
										
					resetWifiConnectionTimer();
					
					try
						{
							// The receiver may already be unregistered, so the resulting exception
							// is ignored.
							m_activity.getApplication().getApplicationContext().unregisterReceiver(m_receiverToWaitForAssociation);				
						}
					catch (Exception e)
						{
							/**
							 * The receiver may have been unregistered already
							 */
						}
					
					// Check the SSID
					if(WiFiHandler.ssidAlreadyAssociated(m_activity, SSID))
					{
						Log.d("======WIFI======", "Got the right wifi network!");
	
						/*
						 *	Return the plugin success to the caller
						 */
						returnPluginSuccess(m_connectCallbackContext);
					}
					else
					{	
						Log.d("======WIFI======", "Wrong wifi network, stopping to wait for further changes");
	
						String			errorMessage = "Cannot connect to the wifi network";
				
						/*
						 *	Return the plugin error to the caller 
						 */
						returnPluginError(m_connectCallbackContext, errorMessage);
					}
				}
		}
	
	private synchronized void createWifiConnectionTimer()
		{
			// Each new attempt may answer its caller again, so the flag is cleared before the
			// watchdog is armed.
			m_connectionCallbackConsumedByTimer = false;
	
			m_resetConnectionTimer				= new Timer();
			ResetConnectionTimerTask task		= new ResetConnectionTimerTask();
			
			m_resetConnectionTimer.schedule(task, RESET_WIFI_CONNECT_INTERVAL);
		}

	private synchronized void checkAndMayCreateWifiConnectionTimer()
	{
		// Only arms a watchdog when none exists, so supplicant events do not restart the deadline.
		if (m_resetConnectionTimer != null)
			return;

		createWifiConnectionTimer();
	}
	
	/**
	 * Follows the supplicant state for a pre-Q connection: association states record whether the
	 * requested SSID is involved, COMPLETED checks the result, and DISCONNECTED reports a failed
	 * attempt.
	 */
	private BroadcastReceiver m_receiverToWaitForAssociation = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				
				if(!android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) 
					{
						Log.w("======WIFI======", "Called the broadcast receiver with unsupported action in WifiManager");
						return;
					}
	
				SupplicantState		nextState	= intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NEW_STATE);
				String				SSIDtoFind	= "";
				
				try
					{
						// If the watchdog already cleared the arguments, the SSID stays empty and
						// the exception is only logged.
						SSIDtoFind = m_wifiConnectArgs.getString(0);
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				
				/*
				 * It is possible the TIMEOUT TIMER has reset the WIFI already
				 * If we sum things in this context if that shot occurs we 
				 * cannot undo and garbage all things to start over again
				 * so activate a new WIFI TIMER IF NOT YET EXISTENT 
				 */
				checkAndMayCreateWifiConnectionTimer();
								
				String 	currentSSID = WiFiHandler.getSsidAlreadyAssociated(m_activity);
	
				Log.d("======WIFI======", "[WIFIMANAGER] Supplicant changed the state to: " + 
										nextState.toString() + 
										" required SSID: " + 
										SSIDtoFind + 
										" current SSID: " + 
										currentSSID);
				
				// Invalid states are only logged; the attempt keeps waiting for later events or
				// the watchdog.
				if (SupplicantState.isValidState(nextState))
				{
					/*
					 *	These are all valid UI sequence state steps with eventually the states keeps like
					 *	ASSOCIATING, ASSOCIATED back and forth.
					 */
					if (nextState == SupplicantState.ASSOCIATING || 
						nextState == SupplicantState.ASSOCIATED || 
						nextState == SupplicantState.GROUP_HANDSHAKE || 
						nextState == SupplicantState.FOUR_WAY_HANDSHAKE)
					{
						// These intermediate states can repeat back and forth; each one refreshes
						// whether the associated SSID is the requested one.
						if (WiFiHandler.ssidAlreadyAssociated(m_activity, SSIDtoFind))
							m_isSameSSID = sameSSID.SAME_SSID;
						else
							m_isSameSSID = sameSSID.DIFFERENT_SSID;
					}	
					else if (nextState == SupplicantState.COMPLETED)
					{
						// A COMPLETED before any association state gives no basis for a verdict,
						// so the receiver keeps waiting.
						if (m_isSameSSID.equals(sameSSID.UNKNOWN))
						{
							Log.d("======WIFI======", "The supplicant state is COMPLETED but isSameSSID is UNKNOWN. Waiting for further changes in the supplicant state");					
							return;
						}
						
						// Clears the watchdog, state and arguments, and unregisters before
						// answering, so no later event handles this attempt again.
						resetWifiConnectionTimer();
						
						m_isSameSSID = sameSSID.UNKNOWN;
						m_wifiConnectArgs = null;
						m_activity.getApplication().getApplicationContext().unregisterReceiver(this);
	
						// Check the SSID
						if(WiFiHandler.ssidAlreadyAssociated(m_activity, SSIDtoFind))
						{
							Log.d("======WIFI======", "Got the right wifi network!");
	
							/*
							 *	Return the plugin success to the caller 
							 */
							if(!m_connectionCallbackConsumedByTimer) 
								returnPluginSuccess(m_connectCallbackContext);
						}
						else
						{	
							Log.d("======WIFI======", "Wrong wifi network, stopping to wait for further changes");
	
							// This is an error, we connected to a wrong wifi
							String			errorMessage = "Connected to the wrong wifi";
					
							/*
							 *	Return the plugin error to the caller 
							 */
							if(!m_connectionCallbackConsumedByTimer) 
								returnPluginError(m_connectCallbackContext, errorMessage);
						}
					}
					else if (nextState == SupplicantState.DISCONNECTED)
					{
						/*
						 *	We get the disconnect when authentication fails (typed wrong password).
						 *	If so we deregister the RECEIVER and return the error string to the caller 
						 */
						if(m_isSameSSID.equals(sameSSID.SAME_SSID))
						{
							// A missing error extra reads as 0 and is reported as a general
							// connection error.
							int 						authError = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, 0); 		
	
							// Only a disconnect after associating with the requested SSID ends the
							// attempt; disconnects from other networks are ignored.
							m_isSameSSID = sameSSID.UNKNOWN;
							
							//LETS START AGAIN
							m_wifiManager.disconnect();
							
							m_wifiConnectArgs = null;
					
							m_activity.getApplication().getApplicationContext().unregisterReceiver(this);
							
							if(authError == android.net.wifi.WifiManager.ERROR_AUTHENTICATING)
							{
								/*
								 *	If this timer is still running kill it, reset the connection and have only one place where start calling the clients
								 */
								Log.d("======WIFI======", "AUTHENTICATION ERROR!");													
								resetWifiConnectionTimer();
								
								String			errorMessage = "Wifi Authentication Error!";
								if(!m_connectionCallbackConsumedByTimer) 
									returnPluginError(m_connectCallbackContext, errorMessage);
							}
							else
							{
								Log.d("======WIFI======", "NOT AN AUTHENTICATION ERROR: authError=" + authError);
								/*
								 *	If this timer is still running kill it, reset the connection and have only one place where start calling the clients
								 */													
								resetWifiConnectionTimer();
								
								// We land here for a lot of reasons and cases, but never because of an authentication error
								String			errorMessage = "Wifi Connection Error!";
								
								if(!m_connectionCallbackConsumedByTimer) 
									returnPluginError(m_connectCallbackContext, errorMessage);
							}						
						}
					}
				}
				else 
					{
						Log.d("======WIFI======", "The supplicant state is marked to be not valid");
					}
			}
	};
	
	/**
	 * Every one of these must be granted; requireMissingPermissions returns true as soon as one is
	 * missing, and the whole array is requested again.
	 */
	private static final String[]	m_permissions					=
					{
							Manifest.permission.ACCESS_WIFI_STATE, 
							Manifest.permission.CHANGE_WIFI_STATE,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.CHANGE_NETWORK_STATE,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.INTERNET,
						};

	private Context getApplicationContext()
		{
			// Receivers are registered and unregistered on the application context, so both calls
			// must use this context for the same receiver.
			return m_activity.getApplication().getApplicationContext();
		}
	
	private boolean requireMissingPermissions()
		{
			// Checks each permission in order and stops at the first that is not granted.
			for (String permission : m_permissions)
				if (ContextCompat.checkSelfPermission(m_activity, permission) != PackageManager.PERMISSION_GRANTED)
					return true;
		
			return false;
		}

	private void debugConnectivity(){
		// Logs the active network, the network bound to the process and every known network,
		// without changing any state.
		ConnectivityManager manager = (ConnectivityManager)  m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		boolean bDefaultNetworkActive = manager.isDefaultNetworkActive();
		Log.d(TAG, "=========== Is DefaultNetworkActive(): " + bDefaultNetworkActive);

		if (info != null)
		{
			Log.d(TAG, "Is Connected: " + info.isConnected() + " " + "Is Available: " + info.isAvailable());
			Log.d(TAG, "TYPE NAME: " + info.getTypeName() + " " + "SUBTYPE NAME: " + info.getExtraInfo());
			Log.d(TAG, "Detailed State: " + info.getDetailedState().name());
			Log.d(TAG, "Get Reason: " + info.getReason() + " " + "Extra Info: " + info.getExtraInfo());
		}

		Network boundNetworkForProcess = manager.getBoundNetworkForProcess();
		if(boundNetworkForProcess != null)
		{
			NetworkInfo boundNetworkForProcessInfo = manager.getNetworkInfo(boundNetworkForProcess);
			Log.d(TAG, " ========== Bound Network To This Process HandleID: " + boundNetworkForProcess.getNetworkHandle());
			if (boundNetworkForProcessInfo != null)
			{
				Log.d(TAG, "Is Connected: " + boundNetworkForProcessInfo.isConnected() + " " + "Is Available: " + boundNetworkForProcessInfo.isAvailable());
				Log.d(TAG, "TYPE NAME: " + boundNetworkForProcessInfo.getTypeName() + " " + "SUBTYPE NAME: " + boundNetworkForProcessInfo.getExtraInfo());
				Log.d(TAG, "Detailed State: " + boundNetworkForProcessInfo.getDetailedState().name());
				Log.d(TAG, "Get Reason: " + boundNetworkForProcessInfo.getReason() + " " + "Extra Info: " + boundNetworkForProcessInfo.getExtraInfo());
			}
		}

		Network[] networkArray = manager.getAllNetworks();
		for(int i=0; i<networkArray.length; i++)
		{
			Network network = networkArray[i];
			if (network != null)
			{
				NetworkInfo ni = manager.getNetworkInfo(network);
				Log.d(TAG, " ========== Network HandleID: " + network.getNetworkHandle());
				if (ni != null)
				{
					Log.d(TAG, "Is Connected: " + ni.isConnected() + " " + "Is Available: " + ni.isAvailable());
					Log.d(TAG, "TYPE NAME: " + ni.getTypeName() + " " + "SUBTYPE NAME: " + ni.getExtraInfo());
					Log.d(TAG, "Detailed State: " + ni.getDetailedState().name());
					Log.d(TAG, "Get Reason: " + ni.getReason() + " " + "Extra Info: " + ni.getExtraInfo());
				}
			}
		}
	}

	private boolean requestWiFiConnection(){
		// Returns false when already on an SSID with a stored product key, so the caller sends
		// now; otherwise opens the chooser and returns true, so the caller queues.
		Set<String> preconfiguredWifiSsids = SecureTokenServer.listInvertersWithPKAvailable(m_activity, false);
		// we already associated with an SSID that we have in the secure storage
		if(isSsidAlreadyAssociatedWithSsids(preconfiguredWifiSsids)) {
			return false;
		}

		showSsidChoiceDialog();
		return true;
	}

	/**
	 * To check if the currently associated network is one of the ones in the list.
	 */
	private boolean isSsidAlreadyAssociatedWithSsids(Set<String> SSIDs)
	{
		// Comparison ignores case; no associated network means false.
		String currentlyAssociatedSSID = getAssociatedSsid();
		if (currentlyAssociatedSSID == null)
			return false;

		for (String otherSSID : SSIDs) {
			if (currentlyAssociatedSSID.equalsIgnoreCase(otherSSID))
				return true;
		}

		return false;
	}

	private void showSsidChoiceDialog() {
		// A chooser already open is reused, so repeated requests do not stack dialogs.
		if(m_ssidChooserDialog != null)
			return;

		Set<String> preconfiguredWifiSsids_Set = SecureTokenServer.listInvertersWithPKAvailable(m_activity, false);
		final String[] preconfiguredWifiSsids = new String[preconfiguredWifiSsids_Set.size()];
		preconfiguredWifiSsids_Set.toArray(preconfiguredWifiSsids);

		m_ssidChooserDialog = new AlertDialog.Builder(m_activity)
				//set message, title, and icon
				.setTitle("Please choose an inverter to connect to")
				.setItems(preconfiguredWifiSsids, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Guards the index in case the choices no longer match the stored list.
						if(which >= preconfiguredWifiSsids.length){
							Log.e("showSsidChoiceDialog", "The selected SSID is not longer in the secure storage!");
							return;
						}

						m_wifiConnectArgs = new JSONArray();
						// Password "*" makes connectToWiFi use the stored product key for the
						// chosen SSID.
						m_wifiConnectArgs.put(preconfiguredWifiSsids[which]);
						m_wifiConnectArgs.put("*");
						try{
							connectToWiFi();
						} catch (Exception e) {

						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel and back-dismiss replay the queue with forced failure, answering
						// every queued request with an error.
						onResumeNetworkRequestQueue(true, true, true);
					}
				})
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onResumeNetworkRequestQueue(true, true, true);
					}
				})
				.create();

		m_ssidChooserDialog.show();
	}

	private void disposeSsidChoiceDialog()
	{
		if(m_ssidChooserDialog != null)
			m_ssidChooserDialog.dismiss();
		// Clearing the field lets the next showSsidChoiceDialog build a new dialog.
		m_ssidChooserDialog = null;
	}
}

/*
 * Picks a Wi-Fi network to join from a programmed list of SSIDs and hands the joined SSID to a
 * listener for DNS-SD discovery. connectToWiFiAndDiscovery first tries each programmed SSID that
 * was scanned, has a passphrase and is not banned. When none of them succeeds, it resets the
 * cursor and connectToSiblingsWiFiAndDiscovery tries the other SSIDs of the plant each programmed
 * SSID belongs to; once those run out, the whole list is reported as failed. Each connect attempt
 * is resolved asynchronously, either by the broadcast receiver watching supplicant state or by a
 * 15 second timer, and either one resumes the current pass on failure. Both passes share the
 * cursor fields, the pending SSID and the mode flag, so init must run before the first search.
 */
package com.zenrevo.it.pathfinder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zenrevo.it.util.WiFiHandler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PathFinder {

	/**
	 * Receives the outcome. launchDNSSD gets the SSID that is now associated, and
	 * setPermissionDenied and setBanned follow an authentication error. isBanned filters
	 * candidates in both passes, and receiveFailedSSIDs gets the programmed list once every option
	 * is used up.
	 */
	public interface PathFinderListener {
		public void launchDNSSD(String ssid);
		public void setPermissionDenied(String ssid);
		public void setBanned(String ssid);
		public boolean isBanned(String ssid);
		public void receiveFailedSSIDs(ArrayList<String> failedSSIDs);
	}

	/**
	 * Tells whether a passphrase is kept for an SSID, and gives it.
	 */
	public interface SecretDecorator {
		public boolean isAvailable(String ssid);
		public String get(String ssid);
	}

	private static final String TAG = "PathFinder";
	private static final String FAILED_LIST = "failedList";
	public static final String FAILED_SSIDS = "FAILED_SSIDS";
	public static final String LAUNCH_DNSSD = "LAUNCH_DNSSD";
	/**
	 * Milliseconds the timer waits, after the first supplicant event of an attempt, before judging
	 * it by the current association.
	 */
	private static final int RESET_WIFI_CONNECT_INTERVAL = 15000;

	private Activity m_activity;
	private WifiManager m_wifiManager;
	/**
	 * Whether the network being associated during handshake states matched cSSID; shared by
	 * receiver and timer task, and reset to UNKNOWN after each attempt is judged.
	 */
	private sameSSID m_isSameSSID = sameSSID.UNKNOWN;
	/**
	 * SSID of the attempt in progress, set just before connectToWifi; receiver and timer compare
	 * the current association against it.
	 */
	private String cSSID;

	private NetworksHolder m_networksHolder;
	private SecretDecorator m_secretDecorator=null;
	private ArrayList<String> m_wifiScannedSSID=null;
	private ArrayList<String> m_programmed=null;
	/**
	 * Plants whose inverter list was fully walked in the sibling pass without a candidate, so
	 * later programmed SSIDs of the same plant skip them.
	 */
	private ArrayList<NetworksHolder.PlantNetwork> m_searchedPlants;
	/**
	 * True during the direct pass and false during the sibling pass; decides which pass a failed
	 * attempt resumes.
	 */
	private boolean m_directConnect=true;

	/**
	 * Cursor into m_programmed shared by both passes. At -1 the next step reads entry 0, and it is
	 * kept across the recursive resumptions so each entry is visited once per pass.
	 */
	private int m_programmedIndex;
	private int m_plantInvIndex;
	private NetworksHolder.PlantNetwork m_plantNet;
	/**
	 * Loop flags that stay true while the direct pass (m_noOneReachable) or the sibling pass
	 * (m_noOneKnown) has not chosen a candidate. They are cleared on a choice and set again before
	 * resuming.
	 */
	private boolean m_noOneReachable;
	private boolean m_noOneKnown;

	private PathFinderListener m_pathFinderListener;

	private Timer m_resetConnectionTimer;

	public PathFinder(Activity activity, WifiManager wm) {
		m_activity=activity;
		m_wifiManager=wm;
	}

	public void setSecretDecorator(SecretDecorator decorator) {
		m_secretDecorator = decorator;
	}

	/**
	 * Sets the listener and resets the search state; the search methods dereference these lists
	 * and the listener.
	 */
	public void init(ArrayList<String> prog, ArrayList<String> scanList, NetworksHolder nh,
			PathFinderListener pathFinderListener) {
		m_pathFinderListener = pathFinderListener;
		init(prog, scanList, nh);
	}
	
	private void init(ArrayList<String> prog, ArrayList<String> scanList, NetworksHolder nh) {
		m_programmed=prog;
		m_wifiScannedSSID=scanList;
		m_searchedPlants = new ArrayList<NetworksHolder.PlantNetwork>();
		m_networksHolder=nh;

		m_programmedIndex = -1;

		m_noOneReachable = true;
		m_noOneKnown = true;

		m_directConnect=true;
		m_resetConnectionTimer = null;
		cSSID = "";
	}
	
	/**
	 * With no decorator, no passphrase is known, so no SSID can become a candidate.
	 */
	private boolean isPassphraseAvailable(String ssid) {
		return (m_secretDecorator != null && m_secretDecorator
				.isAvailable(ssid));
	}

	/**
	 * Only reached after isPassphraseAvailable returned true, so the decorator is not null here.
	 */
	private String getWifiPasswordBySSID(String ssid) {
		return m_secretDecorator.get(ssid);
	}

	/**
	 * Example: with programmed [A, B, C] where only B was scanned and has a passphrase, A is
	 * skipped and B is joined. If B fails, the next call continues at C, and past C the sibling
	 * pass starts.
	 */
	public void connectToWiFiAndDiscovery() {
		int mock = -1;
		while (m_noOneReachable && m_programmedIndex+1<m_programmed.size()) {

			m_programmedIndex++;
			String ssid=m_programmed.get(m_programmedIndex);

			if (m_wifiScannedSSID.contains(ssid)
					&& isPassphraseAvailable(ssid) 
					&& !m_pathFinderListener.isBanned(ssid)){

				m_noOneReachable = false;

				String alreadySsidAssociated = WiFiHandler.getSsidAlreadyAssociated(m_activity);

				// Already on the wanted network: discovery starts at once, without receiver or
				// timer.
				if (alreadySsidAssociated != null && alreadySsidAssociated.equalsIgnoreCase(ssid)){
					m_pathFinderListener.launchDNSSD(ssid);
					return;
				} else {
					cSSID = m_programmed.get(m_programmedIndex);
					mock = WiFiHandler.connectToWifi(ssid, getWifiPasswordBySSID(ssid), m_activity, m_receiverToConnectAndDiscovery);	
				}
			}
		}

		// The direct pass has no candidate left, so both cursors go back to -1. The mode flag
		// flips so that receiver and timer resume the sibling pass from now on.
		if (m_noOneReachable && m_programmedIndex+1>=m_programmed.size()){

			m_programmedIndex = -1;
			m_plantInvIndex= -1;
			m_directConnect=false;
			connectToSiblingsWiFiAndDiscovery();

		} else if(mock==-1) {
			// A result of -1 resumes the search at the next programmed entry. Recursion ends
			// because the index always advances.
			m_noOneReachable=true;
			connectToWiFiAndDiscovery();
		} else if(mock==WiFiHandler.MOCKED_CONNECTION_CONF_ID) {

			// For the mocked configuration id, discovery starts at once without waiting for
			// supplicant events. Any other result leaves the outcome to the receiver or the timer.
			String ssid=m_programmed.get(m_programmedIndex);
			m_pathFinderListener.launchDNSSD(ssid);
		}
	}

	/**
	 * Example: programmed [A] in a plant of [A, X, Y] with only X scanned. A is skipped as itself,
	 * and X is joined.
	 */
	private void connectToSiblingsWiFiAndDiscovery() {
		int mock=-1;
		m_directConnect=false;
		while (m_noOneKnown && m_programmedIndex+1<m_programmed.size()) {

			m_programmedIndex++;
			String prSsid=m_programmed.get(m_programmedIndex);

			if (m_networksHolder.contains(prSsid)) {
				NetworksHolder.PlantNetwork plantNet=m_networksHolder.getPlantNetworkContaining(prSsid);
				if (plantNet != m_plantNet) {
					m_plantInvIndex = -1;
					m_plantNet = plantNet;
				}

				// m_plantInvIndex carries on while programmed SSIDs stay in one plant, and starts
				// over in another. m_searchedPlants stops a plant from being scanned again when
				// several programmed SSIDs belong to it.
				while (m_noOneKnown && m_plantInvIndex+1<plantNet.getPlantInverters().size() 
						&& !m_searchedPlants.contains(plantNet)) {

					m_plantInvIndex++;
					String invSsid=plantNet.getPlantInverters().get(m_plantInvIndex);

					// The programmed SSID itself is skipped because the direct pass already
					// weighed it.
					if (isPassphraseAvailable(invSsid)
							&& m_wifiScannedSSID.contains(invSsid) 
							&& !invSsid.equalsIgnoreCase(prSsid)
							&& !m_pathFinderListener.isBanned(invSsid)) {

						m_noOneKnown=false;
						
						String alreadySsidAssociated = WiFiHandler.getSsidAlreadyAssociated(m_activity);

						if (alreadySsidAssociated != null && alreadySsidAssociated.equalsIgnoreCase(invSsid)){
							m_pathFinderListener.launchDNSSD(invSsid);
							return;
						} else {
							cSSID = invSsid;
							mock=WiFiHandler.connectToWifi(invSsid, getWifiPasswordBySSID(invSsid), m_activity, m_receiverToConnectAndDiscovery);
						}
					}
				}

				// Marks the plant searched only when its list ran out with no candidate, not when
				// an attempt is pending.
				if (m_noOneKnown && m_plantInvIndex+1>=plantNet.getPlantInverters().size()) {
					m_searchedPlants.add(plantNet);
				}
			}
		}

		if (m_noOneKnown && m_programmedIndex+1>=m_programmed.size())
		{
			// Both passes are exhausted, so the listener gets the whole programmed list as failed.
			Log.d(TAG,"GAME OVER!");
			m_pathFinderListener.receiveFailedSSIDs(m_programmed);
		} else if(mock==-1) {
			// As in the direct pass, -1 resumes at the next position; the cursor advances, so this
			// ends.
			m_noOneKnown=true;
			connectToSiblingsWiFiAndDiscovery();
		} else if(mock==WiFiHandler.MOCKED_CONNECTION_CONF_ID) {

			// The sibling that was joined, not the programmed SSID it stands in for.
			m_pathFinderListener.launchDNSSD(cSSID);
		}
	}

	/**
	 * Across the supplicant events of one attempt, records whether the handshake was for cSSID.
	 * DISCONNECTED counts as a failure only after SAME_SSID, and COMPLETED is ignored while
	 * UNKNOWN.
	 */
	private enum sameSSID {
		SAME_SSID,
		DIFFERENT_SSID,
		UNKNOWN
	};

	/**
	 * The timer methods are synchronized because the task runs on the Timer's own thread while
	 * broadcasts arrive on another. Nulling the field lets the next attempt create a fresh timer.
	 */
	private synchronized void resetWifiConnectionTimer() {
		if (m_resetConnectionTimer == null)
			return;

		m_resetConnectionTimer.cancel();
		m_resetConnectionTimer = null;
	}

	private synchronized void createWifiConnectionTimer() { 
		m_resetConnectionTimer = new Timer();
		ResetConnectionTimerTask ct = new ResetConnectionTimerTask();
		m_resetConnectionTimer.schedule(ct, RESET_WIFI_CONNECT_INTERVAL);
	}

	/**
	 * Called on every supplicant event, so the timer starts with the first event and later events
	 * don't push it back.
	 */
	private synchronized void checkAndMayCreateWifiConnectionTimer() { 
		if (m_resetConnectionTimer != null)
			return;

		createWifiConnectionTimer();
	}

	/**
	 * Fires when no COMPLETED or matching DISCONNECTED event settled the attempt within the
	 * interval, and judges the attempt by the current association alone.
	 */
	private class ResetConnectionTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d("======PATHFINDER======", "Timer fired. Cannot connect to the wifi network.");

			String reqSSID = cSSID;
			m_isSameSSID = sameSSID.UNKNOWN;

			resetWifiConnectionTimer();

			// unregisterReceiver throws if the receiver is no longer registered, for instance
			// after it unregistered itself; that exception is ignored.
			try {
				m_activity.getApplication().getApplicationContext()
						.unregisterReceiver(m_receiverToConnectAndDiscovery);
			} catch (Exception e) {
			}

			if (WiFiHandler.ssidAlreadyAssociated(m_activity, reqSSID)) {
				Log.d("======PATHFINDER======", "Got the right wifi network!");
				m_pathFinderListener.launchDNSSD(reqSSID);
			} else {
				// wrong wifi network
				Log.d("======PATHFINDER======", "Wrong wifi network, stopping to wait for further changes");
				// Setting the active pass's loop flag again lets its loop pick the next candidate.
				if (m_directConnect) {
					m_noOneReachable = true;
					connectToWiFiAndDiscovery();
				} else {
					m_noOneKnown = true;
					connectToSiblingsWiFiAndDiscovery();
				}
			}
		}
	}

	/**
	 * Settles a pending connect attempt from supplicant state broadcasts; other actions are logged
	 * and ignored.
	 */
	private BroadcastReceiver m_receiverToConnectAndDiscovery = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String reqSSID = "";

			if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {

				SupplicantState supl_state = intent
						.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
				// This local holds the SSID now associated and hides the field, so the requested
				// SSID is read through PathFinder.this.
				String cSSID = WiFiHandler.getSsidAlreadyAssociated(m_activity);
				reqSSID = PathFinder.this.cSSID;
				checkAndMayCreateWifiConnectionTimer() ;

				Log.d("======PATHFINDER======","[PATHFINDER] Supplicant changed the state to: "+supl_state.toString()+" required SSID: "+reqSSID+" current SSID: "+cSSID);

				if (!SupplicantState.isValidState(supl_state)) {

					Log.d("======PATHFINDER======","The supplicant state is marked to be not valid");
					return;

				} 
				else if (supl_state == SupplicantState.ASSOCIATING
						|| supl_state == SupplicantState.ASSOCIATED
						|| supl_state == SupplicantState.GROUP_HANDSHAKE
						|| supl_state == SupplicantState.FOUR_WAY_HANDSHAKE) 
				{
					// Remembers whether this handshake is for the requested SSID, so that later
					// DISCONNECTED and COMPLETED events can be judged.
					if (WiFiHandler.ssidAlreadyAssociated(m_activity, reqSSID))
						m_isSameSSID = sameSSID.SAME_SSID;
					else
						m_isSameSSID = sameSSID.DIFFERENT_SSID;

				} 
				else if (supl_state == SupplicantState.DISCONNECTED
						&& m_isSameSSID.equals(sameSSID.SAME_SSID)) {

					// A disconnect on the requested network ends the attempt. An authentication
					// error also bans the SSID, so isBanned excludes it when the search resumes.
					int supl_error = intent.getIntExtra(
							WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
					if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
						Log.d("======PATHFINDER======","AUTHENTICATION ERROR!");
						m_pathFinderListener.setPermissionDenied(reqSSID);
						m_pathFinderListener.setBanned(reqSSID);
					}

					m_isSameSSID = sameSSID.UNKNOWN;

					// The attempt is torn down, including the receiver and the timer, before the
					// active pass resumes.
					m_wifiManager.disconnect();
					m_activity.getApplication().getApplicationContext()
							.unregisterReceiver(this);
					resetWifiConnectionTimer();

					if (m_directConnect) {
						m_noOneReachable=true;
						connectToWiFiAndDiscovery();
					}
					else {
						m_noOneKnown=true;
						connectToSiblingsWiFiAndDiscovery();
					}

				} 
				else if (supl_state == SupplicantState.COMPLETED) {

					int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
					if (supl_error == WifiManager.ERROR_AUTHENTICATING) 
						Log.d("======PATHFINDER======","AUTHENTICATION ERROR!");
					else Log.d("======PATHFINDER======","Supplicant int error: "+supl_error);

					// A COMPLETED with no handshake event seen first is not judged; the running
					// timer decides if nothing else arrives.
					if (m_isSameSSID.equals(sameSSID.UNKNOWN))
					{
						Log.d("======PATHFINDER======","The supplicant state is COMPLETED but isSameSSID is UNKNOWN. Waiting for further changes in the supplicant state");
						return;
					}

					resetWifiConnectionTimer();

					m_isSameSSID = sameSSID.UNKNOWN;

					m_activity.getApplication().getApplicationContext()
							.unregisterReceiver(this);

					// Success only if the association matches the requested SSID; otherwise the
					// active pass resumes at its next candidate.
					if (WiFiHandler.ssidAlreadyAssociated(m_activity, reqSSID)) {
						// right wifi network
						Log.d("======PATHFINDER======","Got the right wifi network!");
						m_pathFinderListener.launchDNSSD(reqSSID);
					}
					else {
						// wrong wifi network
						Log.d("======PATHFINDER======","Wrong wifi network, stopping to wait for further changes");
						if (m_directConnect) {
							m_noOneReachable=true;
							connectToWiFiAndDiscovery();
						}
						else {
							m_noOneKnown=true;
							connectToSiblingsWiFiAndDiscovery();
						}
					}
				}
			}
			else {
				Log.w("======PATHFINDER======","Called the broadcast receiver with unsupported action in PathFinder");
				return;
			}

		}

	};

}

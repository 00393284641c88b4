package com.zenrevo.it.util;

import android.content.Context;

import com.youview.tinydnssd.DiscoverResolver;
import com.youview.tinydnssd.MDNSDiscover;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DNS-SD discovery class
 */
public class DNSSD {

  //------------------------------------------------------------
  // Static
  //------------------------------------------------------------

  // Default DNSSD service
  private static final String DEFAULT_SERVICE_TYPE = "_services._dns-sd._udp.";

  // Scan duration (timeout)
  private static final int TIMER_DELAY = 5000;

  //------------------------------------------------------------
  // Attributes
  //------------------------------------------------------------

  // Context
  private Context m_context;
  // Listener notified about scan results
  private ScanResultsListener m_listener;

  // DNSSD resolver object
  private DiscoverResolver m_dnssdResolver;

  // Timer
  private Timer m_timer;
  // Timer object sync lock
  private final Object m_timerLock = new Object();
  // Indicator used to mark the scan operation as terminated
  private boolean m_scanInterrupted;

  // Service type (DNSSD service)
  private String m_serviceType;
  // TXT record attributes
  private String m_txtName;
  private String m_txtValue;

  //------------------------------------------------------------
  // Constructor
  //------------------------------------------------------------

  /**
   * Constructor
   *
   * @param ctx Application context
   */
  public DNSSD(Context ctx) {
    m_context = ctx;
    m_listener = null;
    m_dnssdResolver = null;
    m_scanInterrupted = false;

    m_serviceType = DEFAULT_SERVICE_TYPE;
    m_txtName = null;
    m_txtValue = null;
  }

  //------------------------------------------------------------
  // Scan methods
  //------------------------------------------------------------

  /**
   * Set the scan results listener
   *
   * @param listener The scan results listener
   */
  public void setListener(ScanResultsListener listener) {
    m_listener = listener;
  }

  /**
   * Launches a DNSSD scan
   *
   * @return Boolean Operationa status
   */
  public boolean scanNetwork() {
    //check if a scan operation is in progress
    if (m_dnssdResolver != null) {
      // A non-null resolver means a scan is still running; a second call is refused rather than
      // running two resolvers.
      return false; //scan in progress
    }

    if (m_timer != null) {
      m_timer.cancel();
    }
    m_scanInterrupted = false;
    // The timeout is armed before the resolver starts. A scan that finds nothing still reports,
    // after 5000 ms, an empty result map.
    m_timer = new Timer();
    m_timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // This lock and m_scanInterrupted make delivery one-shot. Whichever of the timeout and the
        // service callback arrives first reports, and the other returns.
        synchronized (m_timerLock) {
          if (m_scanInterrupted) {
            return;
          }
          m_scanInterrupted = true;
          m_timer.cancel();

          m_dnssdResolver.stop();
          m_dnssdResolver = null;

          if (m_listener != null) {
            m_listener.receiveScanResults(new HashMap<String, String>());
          }
        }
      }
    },
            TIMER_DELAY);

    initDnsSdResolver();
    m_dnssdResolver.start();
    return true;
  }

  /**
   * Launches a DNSSD scan
   *
   * @param serviceType Service to request
   * @param txtName TXT record attribute
   * @param txtValue TXT record value
   * @return Boolean Operationa status
   */
  public boolean scanNetwork(String serviceType, String txtName, String txtValue) {
    //Service type
    if (serviceType != null && !serviceType.isEmpty()) {
      // A null or empty type keeps the current one, which is the default only if no earlier call
      // set another.
      m_serviceType = serviceType;
    }

    //TXT args
    m_txtName = txtName;
    // TXT filtering applies only when both name and value are non-null. These values persist for
    // later calls of scanNetwork().
    m_txtValue = txtValue;

    return scanNetwork();
  }

  //------------------------------------------------------------
  // Helper methods
  //------------------------------------------------------------

  /**
   * Initialize DNS-SD resolver
   */
  private void initDnsSdResolver() {
    m_dnssdResolver = new DiscoverResolver(m_context, m_serviceType, new DiscoverResolver.Listener() {
      @Override
      public void onServicesChanged(Map<String, MDNSDiscover.Result> serviceMap) {
        //check if event has been notified after scan interrupted (ex: timeout)
        synchronized (m_timerLock) {
          if (m_scanInterrupted) {
            return;
          }
          m_scanInterrupted = true;
          m_timer.cancel();
        }

        String ipAddress;
        HashMap<String, String> results = new HashMap<>();
        for (MDNSDiscover.Result service : serviceMap.values()) {
          //get rid of services that do not match the searched TXT records
          if (m_txtName != null && m_txtValue != null) {
            // The key lookup is exact; the value comparison ignores case.
            boolean matchFound = service.txt.dict.containsKey(m_txtName) && (service.txt.dict.get(m_txtName).equalsIgnoreCase(m_txtValue));
            if (!matchFound) {
              continue;
            }
          }

          ipAddress = service.a.ipaddr;
          // Key is the host name with every ".local" removed, e.g. "inv1.local" becomes "inv1".
          // Services with the same name overwrite each other.
          results.put(service.a.fqdn.replace(".local", ""), ipAddress);
        }

        // Only the first change notification is reported; the resolver is stopped after it.
        m_dnssdResolver.stop();
        m_dnssdResolver = null;

        if (m_listener != null) {
          m_listener.receiveScanResults(results);
        }
      }
    });
  }

  //------------------------------------------------------------
  // Interfaces
  //------------------------------------------------------------

  public interface ScanResultsListener {
    void receiveScanResults(HashMap<String, String> callbackResult);
  }

}

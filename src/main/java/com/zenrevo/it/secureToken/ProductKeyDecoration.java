package com.zenrevo.it.secureToken;

import android.app.Activity;

import com.zenrevo.it.util.EmbeddedHttpAsyncTask;
import com.zenrevo.it.util.EmbeddedHttpAsyncTask.HeaderDecorator;

/**
 * Add product key to the header in HTTP calls
 * 
 */
public class ProductKeyDecoration {
	private Activity m_activity;
	private String thisSSID;
	private HeaderDecorator m_headerDecorator = null;

	/**
	 * Create instance of the utility class that will allow decoration for HTTP
	 * calls
	 * 
	 * @param activity
	 *            - current activity
	 * @param ssid
	 *            - current inverter SSID
	 */
	public ProductKeyDecoration(Activity activity, String ssid) {
		m_activity = activity;
		thisSSID = ssid;
	}

	/**
	 * Adds the product key header decorator to the given HTTP task.
	 *
	 * @param connection the HTTP task to decorate
	 */
	public void setProductKeyDecorator(EmbeddedHttpAsyncTask connection) {
		connection.addDecorator(initHD());
	}
	
	/**
	 * The decorator is created once and reused. isAvailable and getHeaderValue query
	 * SecureTokenServer on every request, so a product key stored or deleted later takes effect
	 * without rebuilding it.
	 */
	private HeaderDecorator initHD() {
		if (m_headerDecorator == null)
			m_headerDecorator = new HeaderDecorator() {
				String m_headerName = "x-authorize-pk";

				@Override
				public boolean isAvailable() {
					// false is the same isDeView flag the plugin actions pass, so only the
					// non-DE-view product key is used here.
					return SecureTokenServer.isProductKeyAvailable(m_activity,
							thisSSID, false);
				}

				@Override
				public String getHeaderValue() {
					return SecureTokenServer.getProductKey(m_activity,
							thisSSID, false);
				}

				@Override
				public String getHeaderName() {
					return m_headerName;
				}
			};
		return m_headerDecorator;
	}
}

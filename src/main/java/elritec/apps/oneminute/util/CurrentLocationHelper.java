package elritec.apps.oneminute.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CurrentLocationHelper {
	private final String DEFAULT_NAME = "UNKNOWN";
	private Geocoder mGeocoder;
	private Context mContext;

	public CurrentLocationHelper(Context appContext) {
		mGeocoder = new Geocoder(appContext, Locale.getDefault());
		mContext = appContext;
	}

	/**
	 * Uses only the network provider's last known fix; no new fix is requested.
	 */
	public String getCurrentLocationName() {
		LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		return getCurrentLocationName(location);
	}

	/**
	 * Returns "UNKNOWN" for a null location, a geocoder IOException or a null or empty result. US
	 * addresses give locality and state, e.g. "Austin, Texas"; other addresses give region and
	 * country.
	 */
	public String getCurrentLocationName(Location location) {
		String out = DEFAULT_NAME;
		if (location == null) {
			return out;
		}
		List<Address> addresses;
		try {
			addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			// return if fail
			return out;
		}
		if (addresses == null || addresses.size() == 0) {
			out = DEFAULT_NAME;
		} else {
			Address first = addresses.get(0);
			String countryCode = first.getCountryCode();
			if ("US".equalsIgnoreCase(countryCode)) {
				out = first.getLocality() + ", " + first.getAdminArea();
			} else {
				out = first.getAdminArea() + ", " + first.getCountryName();
			}
		}
		return out;
	}
}

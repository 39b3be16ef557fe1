/*
 * A latitude/longitude pair in degrees, with an inclusive range check and a haversine distance in
 * km on a sphere of radius 6371 km.
 */
package soft.wmd.wmdweather;

public class WmdPosition {
	private static final double EARTH_RADIUS_KM = 6371.0;

	public double latitude = Params.INVALID_LATITUDE;
	public double longitude = Params.INVALID_LONGITUDE;

	public WmdPosition(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public boolean isValid() {
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
	}

	// Great-circle distance to the other position in km
	public float calcDistance(WmdPosition other) {
		double dLat = Math.toRadians(other.latitude - latitude);
		double dLon = Math.toRadians(other.longitude - longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Example: two points one degree of latitude apart on the same meridian give 6371 × π/180,
		// about 111.2 km.
		return (float) (EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}
}

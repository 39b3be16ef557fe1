/*
 * Holds one forecast day as strings, split into a daytime half and a nighttime half, filled one
 * field at a time by the XML handler as text arrives and read back through plain getters. Every
 * field starts as an empty string and every setter replaces null with a default, so no getter
 * returns null. Most setters take Object and cast it, so any non-null argument must be a String or
 * the cast throws ClassCastException. Only the two daytime temperatures travel through a Parcel; a
 * forecast rebuilt from one has every other field empty.
 */
package soft.wmd.wmdweather;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable lets a forecast be flattened into an Android Parcel by writeToParcel and rebuilt by
 * CREATOR, with the two kept in step field for field.
 */
public class WmdWeatherInfoForecast implements Parcelable{
	/**
	 * The empty-string start value is what a getter returns when its setter was never called, for
	 * example when the feed left that element out.
	 */
	private String observationDate = "";
	/**
	 * Holds the day text exactly as received; the handler also derives dayCodeShort from it, as
	 * its first three characters or "???".
	 */
	private String dayCode = "";
	private String dayCodeShort = "";
	private String sunRise = "";
	private String sunSet = "";
	private String dayTxtShort = "";
	private String dayTxtLong = "";
	/**
	 * Starts empty like the rest, so an icon that was never set reads "" while one set from null
	 * reads "99"; code that reads icons may see either.
	 */
	private String dayWeatherIcon = "";
	/**
	 * Set by the handler straight from the hightemperature text with no unit conversion, unlike
	 * the wind and precipitation fields.
	 */
	private String dayTempHi = "";
	private String dayTempLo = "";
	private String dayRealFeelHi = "";
	private String dayRealFeelLo = "";
	private String dayWindSpeed = "";
	/**
	 * Has a setter and a getter but is filled separately from dayWindSpeed, so the two can hold
	 * unrelated values.
	 */
	private String dayWindSpeedKph = "";
	private String dayWindDirection = "";
	private String dayWindGust = "";
	private String dayWindGustKph = "";
	private String dayMaxUv = "";
	private String dayRainAmount = "";
	private String daySnowAmount = "";
	private String dayPrecipAmount = "";
	private String dayTStormProb = "";
	private String nightTxtShort = "";
	private String nightTxtLong = "";
	private String nightWeatherIcon = "";
	private String nightTempHi = "";
	private String nightTempLo = "";
	private String nightRealFeelHi = "";
	private String nightRealFeelLo = "";
	private String nightWindSpeed = "";
	private String nightWindSpeedKph = "";
	private String nightWindDirection = "";
	private String nightWindGust = "";
	private String nightWindGustKph = "";
	private String nightMaxUv = "";
	private String nightRainAmount = "";
	private String nightSnowAmount = "";
	private String nightPrecipAmount = "";
	private String nightTStormProb = "";

    /**
     * Same pattern as nearly every setter here: null becomes "", and any other value is cast to
     * String, which throws ClassCastException for a non-String object.
     */
    public void setObservationDate(Object observationDate){
        if (observationDate == null){
            this.observationDate = "";
        }else{
            this.observationDate = (String) observationDate;
        }
    }

	public void setDayCode(Object dayCode) {
        if (dayCode == null){
            this.dayCode = "";
        }else{
            this.dayCode = (String) dayCode;
        }
	}

	/**
	 * The handler passes either the first three characters of the day code or the literal "???"
	 * when the code is shorter than three.
	 */
	public void setDayCodeShort(Object dayCodeShort) {
        if (dayCodeShort == null){
            this.dayCodeShort = "";
        }else{
            this.dayCodeShort = (String) dayCodeShort;
        }
	}

	public void setSunRise(Object sunRise) {
        if (sunRise == null){
            this.sunRise = "";
        }else{
            this.sunRise = (String) sunRise;
        }
	}

	public void setSunSet(Object sunSet) {
        if (sunSet == null){
            this.sunSet = "";
        }else{
            this.sunSet = (String) sunSet;
        }
	}

    public String getObservationDate(){
        return observationDate;
    }

	public String getDayCode() {
		return dayCode;
	}

	public String getDayCodeShort() {
		return dayCodeShort;
	}

	public String getSunRise() {
		return sunRise;
	}

	public String getSunSet() {
		return sunSet;
	}

	public String getDayTxtShort() {
		return dayTxtShort;
	}

	public String getDayTxtLong() {
		return dayTxtLong;
	}

	public String getDayWeatherIcon() {
		return dayWeatherIcon;
	}

	public String getDayTempHi() {
		return dayTempHi;
	}

	public String getDayTempLo() {
		return dayTempLo;
	}

	public String getDayRealFeelHi() {
		return dayRealFeelHi;
	}

	public String getDayRealFeelLo() {
		return dayRealFeelLo;
	}

	public String getDayWindSpeed() {
		return dayWindSpeed;
	}

	public String getDayWindSpeedKph() {
		return dayWindSpeedKph;
	}

	public String getDayWindDirection() {
		return dayWindDirection;
	}

	public String getDayWindGust() {
		return dayWindGust;
	}

	public String getDayWindGustKph() {
		return dayWindGustKph;
	}

	public String getDayMaxUv() {
		return dayMaxUv;
	}

	public String getDayRainAmount() {
		return dayRainAmount;
	}

	public String getDaySnowAmount() {
		return daySnowAmount;
	}

	public String getDayTStormProb() {
		return dayTStormProb;
	}

	public String getDayPrecipAmount() {
		return dayPrecipAmount;
	}

	
	/**
	 * Receives the accumulated element text on every chunk the parser delivers, so the last call
	 * carries the full text.
	 */
	public void setDayTxtShort(Object dayTxtShort){
        if (dayTxtShort==null){
            this.dayTxtShort = "";
        }else{
            this.dayTxtShort = (String)dayTxtShort;
        }
    }

	public void setDayTxtLong(Object dayTxtLong) {
        if (dayTxtLong  == null){
            this.dayTxtLong = "";
        }else{
            this.dayTxtLong = (String) dayTxtLong;
        }
	}

	/**
	 * Takes a String rather than Object, so there is no cast. Null maps to "99" instead of the
	 * empty string the other setters use.
	 */
	public void setDayWeatherIcon(String dayWeatherIcon) {
        if (dayWeatherIcon == null){
            this.dayWeatherIcon = "99"; // N/A
        }else{
            this.dayWeatherIcon = dayWeatherIcon;
        }
	}

	/**
	 * One of the few setters typed String; createFromParcel passes readString output here, and a
	 * null read becomes "".
	 */
	public void setDayTempHi(String dayTempHi) {
        if (dayTempHi == null){
            this.dayTempHi = "";
        }else{
            this.dayTempHi = dayTempHi;
        }
    }

	/**
	 * createFromParcel calls this second, after setDayTempHi, matching the order writeToParcel
	 * writes them.
	 */
	public void setDayTempLo(Object dayTempLo) {

        if (dayTempLo == null){
            this.dayTempLo = "";
        }else{
            this.dayTempLo = (String) dayTempLo;
        }
	}

	public void setDayRealFeelHi(Object dayRealFeelHi) {
        if (dayRealFeelHi == null){
            this.dayRealFeelHi = "";
        }else{
            this.dayRealFeelHi = (String) dayRealFeelHi;
        }
	}

	public void setDayRealFeelLo(Object dayRealFeelLo) {

        if (dayRealFeelLo == null){
            this.dayRealFeelLo = "";
        }else{
            this.dayRealFeelLo = (String) dayRealFeelLo;
        }
	}

	public void setDayWindSpeed(Object dayWindSpeed) {
        if (dayWindSpeed == null){
            this.dayWindSpeed = "";
        }else{
            this.dayWindSpeed = (String) dayWindSpeed;
        }
	}

	public void setDayWindSpeedKph(Object dayWindSpeedKph) {
        if (dayWindSpeedKph == null){
            this.dayWindSpeedKph = "";
        }else{
            this.dayWindSpeedKph = (String) dayWindSpeedKph;
        }
	}

	public void setDayWindDirection(Object dayWindDirection) {
        if (dayWindDirection == null){
            this.dayWindDirection = "";
        }else{
            this.dayWindDirection = (String) dayWindDirection;
        }
	}

	public void setDayWindGust(Object dayWindGust) {
        if (dayWindGust == null){
            this.dayWindGust = "";
        }else{
            this.dayWindGust = (String) dayWindGust;
        }
	}

	public void setDayWindGustKph(Object dayWindGustKph) {
        if (dayWindGustKph == null){
            this.dayWindGustKph = "";
        }else{
            this.dayWindGustKph = (String) dayWindGustKph;
        }
	}

	public void setDayMaxUv(Object dayMaxUv) {
        if (dayMaxUv == null){
            this.dayMaxUv = "";
        }else{
            this.dayMaxUv = (String) dayMaxUv;
        }
	}

	/**
	 * The handler hands in text already passed through its rain-amount conversion, so the stored
	 * string may be a reformatted number.
	 */
	public void setDayRainAmount(Object dayRainAmount) {

        if (dayRainAmount == null){
            this.dayRainAmount = "";
        }else{
            this.dayRainAmount = (String) dayRainAmount;
        }
	}

	/**
	 * Stored as given; the handler does not convert snow amounts the way it converts rain and
	 * total precipitation.
	 */
	public void setDaySnowAmount(Object daySnowAmount) {
        if (daySnowAmount == null){
            this.daySnowAmount = "";
        }else{
            this.daySnowAmount = (String) daySnowAmount;
        }
	}

	public void setDayTStormProb(Object dayTStormProb) {
        if (dayTStormProb == null){
            this.dayTStormProb = "";
        }else{
            this.dayTStormProb = (String) dayTStormProb;
        }
	}

	public void setDayPrecipAmount(Object dayPrecipAmount) {
        if (dayPrecipAmount == null){
            this.dayPrecipAmount = "";
        }else{
            this.dayPrecipAmount = (String) dayPrecipAmount;
        }
	}

	public String getNightTxtShort() {
		return nightTxtShort;
	}

	public String getNightTxtLong() {
		return nightTxtLong;
	}

	public String getNightWeatherIcon() {
		return nightWeatherIcon;
	}

	public String getNightTempHi() {
		return nightTempHi;
	}

	public String getNightTempLo() {
		return nightTempLo;
	}

	public String getNightRealFeelHi() {
		return nightRealFeelHi;
	}

	public String getNightRealFeelLo() {
		return nightRealFeelLo;
	}

	public String getNightWindSpeed() {
		return nightWindSpeed;
	}

	public String getNightWindSpeedKph() {
		return nightWindSpeedKph;
	}

	public String getNightWindDirection() {
		return nightWindDirection;
	}

	public String getNightWindGust() {
		return nightWindGust;
	}

	public String getNightWindGustKph() {
		return nightWindGustKph;
	}

	public String getNightMaxUv() {
		return nightMaxUv;
	}

	public String getNightRainAmount() {
		return nightRainAmount;
	}

	public String getNightSnowAmount() {
		return nightSnowAmount;
	}

	public String getNightTStormProb() {
		return nightTStormProb;
	}

	public String getNightPrecipAmount() {
		return nightPrecipAmount;
	}

	/**
	 * Typed String like setDayWeatherIcon, so no cast is involved; null still becomes "".
	 */
	public void setNightTxtShort(String nightTxtShort) {
        if (nightTxtShort == null){
            this.nightTxtShort = "";
        }else{
            this.nightTxtShort = nightTxtShort;
        }
	}

	public void setNightTxtLong(Object nightTxtLong) {
        if (nightTxtLong == null){
            this.nightTxtLong = "";
        }else{
            this.nightTxtLong = (String) nightTxtLong;
        }
	}

	/**
	 * Night counterpart of setDayWeatherIcon, with the same "99" fallback for null.
	 */
	public void setNightWeatherIcon(String nightWeatherIcon) {
        if (nightWeatherIcon == null){
            this.nightWeatherIcon = "99"; // N/A
        }else{
            this.nightWeatherIcon = nightWeatherIcon;
        }
	}

	public void setNightTempHi(Object nightTempHi) {

        if (nightTempHi == null){
            this.nightTempHi = "";
        }else{
            this.nightTempHi = (String) nightTempHi;
        }
	}

	public void setNightTempLo(Object nightTempLo) {

        if (nightTempLo == null){
            this.nightTempLo = "";
        }else{
            this.nightTempLo = (String) nightTempLo;
        }
	}

	public void setNightRealFeelHi(Object nightRealFeelHi) {

        if (nightRealFeelHi == null){
            this.nightRealFeelHi = "";
        }else{
            this.nightRealFeelHi = (String) nightRealFeelHi;
        }
	}

	public void setNightRealFeelLo(Object nightRealFeelLo) {

        if (nightRealFeelLo == null){
            this.nightRealFeelLo = "";
        }else{
            this.nightRealFeelLo = (String) nightRealFeelLo;
        }
	}

	public void setNightWindSpeed(Object nightWindSpeed) {

        if (nightWindSpeed == null){
            this.nightWindSpeed = "";
        }else{
            this.nightWindSpeed = (String) nightWindSpeed;
        }
	}

	public void setNightWindSpeedKph(Object nightWindSpeedKph) {

        if (nightWindSpeedKph == null){
            this.nightWindSpeedKph = "";
        }else{
            this.nightWindSpeedKph = (String) nightWindSpeedKph;
        }
	}

	public void setNightWindDirection(Object nightWindDirection) {

        if (nightWindDirection == null){
            this.nightWindDirection = "";
        }else{
            this.nightWindDirection = (String) nightWindDirection;
        }
	}

	public void setNightWindGust(Object nightWindGust) {

        if (nightWindGust == null){
            this.nightWindGust = "";
        }else{
            this.nightWindGust = (String) nightWindGust;
        }
	}

	public void setNightWindGustKph(Object nightWindGustKph) {

        if (nightWindGustKph == null){
            this.nightWindGustKph = "";
        }else{
            this.nightWindGustKph = (String) nightWindGustKph;
        }
	}

	public void setNightMaxUv(Object nightMaxUv) {

        if (nightMaxUv == null){
            this.nightMaxUv = "";
        }else{
            this.nightMaxUv = (String) nightMaxUv;
        }
	}

	public void setNightRainAmount(Object nightRainAmount) {

        if (nightRainAmount == null){
            this.nightRainAmount = "";
        }else{
            this.nightRainAmount = (String) nightRainAmount;
        }
	}

	public void setNightSnowAmount(Object nightSnowAmount) {

        if (nightSnowAmount == null){
            this.nightSnowAmount = "";
        }else{
            this.nightSnowAmount = (String) nightSnowAmount;
        }
	}

	public void setNightTStormProb(Object nightTStormProb) {

        if (nightTStormProb == null){
            this.nightTStormProb = "";
        }else{
            this.nightTStormProb = (String) nightTStormProb;
        }
	}

	public void setNightPrecipAmount(Object nightPrecipAmount) {

        if (nightPrecipAmount == null){
            this.nightPrecipAmount = "";
        }else{
            this.nightPrecipAmount = (String) nightPrecipAmount;
        }
	}

	
	/**
	 * Zero means the flattened form holds no file descriptors or other special objects.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Android finds the creator through a public static field that must be named CREATOR; renaming
	 * it breaks unparcelling.
	 */
	public static final Parcelable.Creator<WmdWeatherInfoForecast> CREATOR = new Parcelable.Creator<WmdWeatherInfoForecast>() {
		public WmdWeatherInfoForecast createFromParcel(Parcel in) {
			// reads what writeToParcel writes
			WmdWeatherInfoForecast f = new WmdWeatherInfoForecast();
			// Reads must follow the write order in writeToParcel: first dayTempHi, then dayTempLo.
			// Swapping either side silently exchanges the two values.
			f.setDayTempHi(in.readString());
			f.setDayTempLo(in.readString());
			// All fields not read above keep their empty-string start values, including both icon
			// fields, which are not "99".
			return f;
		}

		// Returns an array of the requested size whose slots are all null.
		public WmdWeatherInfoForecast[] newArray(int size) {
			return new WmdWeatherInfoForecast[size];
		}
	};

	/**
	 * Adding a field to the parcel means writing it here and reading it at the same position in
	 * createFromParcel, or every later read shifts by one.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		
		// The flags argument is ignored; both values are written as plain strings.
		dest.writeString(dayTempHi);
		dest.writeString(dayTempLo);
		
	}
	

}

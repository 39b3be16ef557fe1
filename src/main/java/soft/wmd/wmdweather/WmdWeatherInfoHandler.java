/*
 * Parses a weather XML feed with SAX and pushes each value into a WmdWeatherDataUpdater as soon as
 * it is read. startElement records which section and which child element the parser is in,
 * characters routes the text of the current child to the matching setter on the updater or on the
 * forecast slot for the current day, and endElement clears that position. Wind speeds and rain and
 * precipitation amounts pass through unit conversion on the way in. The update is marked failed
 * when the document starts and succeeded only when an adc_database element closes; endDocument
 * then extracts the location code from the feed URL and stores the radar links.
 */
package soft.wmd.wmdweather;

import java.text.NumberFormat;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WmdWeatherInfoHandler extends DefaultHandler {
    /**
     * Passed to Utils.Log as the tag of the empty-daycode message.
     */
    private static final String TAG = "WmdWeatherInfoHandler";
    /**
     * currentTag names the enclosing section, one of the ten names listed in startElement;
     * currentChildTag names the leaf element inside it. Together they select the setter in
     * characters.
     */
    private String currentTag = "";
    private String currentChildTag = "";
    /**
     * Text gathered for the current element; reset at every start tag so chunks from different
     * elements do not run together.
     */
    private String currentText = "";
    /**
     * Zero-based index into info.forecast of the day being filled, or -1 before the first day
     * element. Any text in a day, daytime or nighttime section before that element indexes -1 and
     * throws ArrayIndexOutOfBoundsException.
     */
    private int dayNumber = -1;
    /**
     * Filled from the currentconditions url element and only parsed in endDocument, so it must
     * appear somewhere in the document for a location code to be set.
     */
    private String url = "";
    /**
     * One formatter serves both conversions. It uses the default locale, so grouping separators
     * follow that locale: 1234.6 formats as "1,235" under English.
     */
    private NumberFormat formatRainAmount = null;

    private WmdWeatherDataUpdater info = null;

    /**
     * The radar values are held here and handed to the updater only in endDocument, not as they
     * are read.
     */
    private String radar = "";
    private String radarLarge = "";
    private String currentRadar = "";

    public WmdWeatherInfoHandler(WmdWeatherDataUpdater info) {
        super();
        this.info = info;
        formatRainAmount = NumberFormat.getInstance();
        // No fraction digits, so every converted value is rounded to a whole number, using
        // NumberFormat's default half-even rounding.
        formatRainAmount.setMaximumFractionDigits(0);
    }

    @Override
    public void startDocument() throws SAXException {
        // Starting false means a parse that throws or ends without the adc_database close tag
        // leaves the update marked failed.
        this.info.setUpdateSucceeded(false);
    }

    @Override
    public void endDocument() throws SAXException {
        try {
            String[] ar = this.url.split("\\?");

            if (ar.length > 1) {
                ar = ar[1].split("&");

                if (ar.length > 0) {
                    for (String s : ar) {
                        String[] kv = s.split("=");

                        // Keys are compared in lower case, and the first zipcode or loccode pair
                        // wins. A pair without "=" or with nothing after it has fewer than two
                        // parts and is skipped.
                        if (kv.length > 1 && (kv[0].toLowerCase().equals("zipcode") || kv[0].toLowerCase().equals("loccode"))) {
                            this.info.setLocationCode(kv[1]);

                            break;
                        }
                    }
                }
            }

            // Any exception earlier in the try skips these three calls, and the empty catch ends
            // the method without signalling it.
            this.info.setRadar(radar);
            this.info.setRadarLarge(radarLarge);
            this.info.setCurrentRadarUrl(currentRadar);
        } catch (Exception ex) {
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Clearing here, and not in endElement, means text after a close tag keeps adding to the
        // previous element's text; characters skips it only when it is whitespace.
        this.currentText = "";
        // Sections do not nest: entering one replaces currentTag even if another section is still
        // open, and a day that contains daytime is left with currentTag set to "daytime".
        if (!(localName.equals("units") || localName.equals("planets") || localName.equals("currentconditions") || localName.equals("airandpollen") || localName.equals("local") || localName.equals("day") || localName.equals("daytime") || localName.equals("nighttime") || localName.equals("radar") || localName.equals("radarlarge"))) {
            this.currentChildTag = localName;
        } else {
            currentTag = localName;
            currentChildTag = "";
        }

        // These attribute-driven elements are handled whatever section they appear in, and
        // independently of the section and child bookkeeping above.
        if (localName.equals("gmtdiff")) {
            try {
                // Integer.parseInt throws NumberFormatException on a missing attribute (null) or
                // on non-numeric text; either case falls back to 0.
                this.info.setLocalDaylightSavings(Integer.parseInt(atts.getValue("daylightsavings")));
            } catch (Exception ex) {
                this.info.setLocalDaylightSavings(0);
            }
        } else if (localName.equals("moon")) {
            // Attributes.getValue returns null when the attribute is absent, so the updater can
            // receive null here.
            this.info.setMoonRise(atts.getValue("rise"));
            this.info.setMoonSet(atts.getValue("set"));
        } else if (localName.equals("sun")) {
            this.info.setSunRise(atts.getValue("rise"));
            this.info.setSunSet(atts.getValue("set"));
        } else if (localName.equals("pressure")) {
            // A pressure element inside currentconditions also has its text stored by characters,
            // so both the state attribute and the value are kept.
            this.info.setCurrentPressureState(atts.getValue("state"));
        } else if (localName.equals("day")) {
            int newDayNumber;

            try {
                // A missing or non-numeric number attribute turns into a SAXException, which stops
                // the whole parse.
                newDayNumber = Integer.parseInt(atts.getValue("number"));
            } catch (NumberFormatException ex) {
                throw new SAXException("Invalid day number", ex);
            }

            // Valid numbers run from 1 to the forecast array length; with 5 slots, number="6"
            // aborts the parse.
            if (newDayNumber < 1 || newDayNumber > this.info.forecast.length) {
                throw new SAXException("Day number out of range: " + newDayNumber);
            }

            // The stored index is zero-based while newDayNumber is one-based; for number="3" the
            // slot forecast[2] gets a fresh object and dayNumber becomes 2.
            if (this.dayNumber == -1 || this.dayNumber != newDayNumber) {
                this.dayNumber = newDayNumber - 1;
                // A new object replaces whatever the slot held, so values from an earlier parse
                // into the same updater do not carry over.
                this.info.forecast[dayNumber] = new WmdWeatherInfoForecast();
            }
        }
    }

    public void characters(char ch[], int start, int length) {
        // The parser may pass an element's text in several chunks: s is the text so far
        this.currentText += new String(ch, start, length);
        // Each chunk calls the setter again with the longer text, so the last call leaves the
        // complete value stored.
        String s = this.currentText;

        // Whitespace-only text, such as indentation between elements, is skipped so it cannot
        // overwrite a stored value.
        if (s.trim().length() > 0) {
            if (this.currentTag.equals("units")) {
                if (this.currentChildTag.equals("temp")) {
                    this.info.setUnitTemp(s);
                } else if (this.currentChildTag.equals("speed")) {
                    this.info.setUnitSpeed(s);
                } else if (this.currentChildTag.equals("dist")) {
                    this.info.setUnitDistance(s);
                } else if (this.currentChildTag.equals("pres")) {
                    this.info.setUnitPressure(s);
                } else if (this.currentChildTag.equals("prec")) {
                    // A single precipitation unit is stored for both rain and snow.
                    this.info.setUnitRainAmount(s);
                    this.info.setUnitSnowAmount(s);
                }
            }

            // Radar text sits directly inside its section, so the child tag is not checked.
            if (this.currentTag.equals("radar")) {
                this.radar = s;
            }

            if (this.currentTag.equals("radarlarge")) {
                this.radarLarge = s;
            }

            if (this.currentTag.equals("local")) {
                if (this.currentChildTag.equals("city")) {
                    this.info.setLocalCity(s);
                } else if (this.currentChildTag.equals("state")) {
                    this.info.setLocalState(s);
                } else if (this.currentChildTag.equals("time")) {
                    this.info.setLocalTime(s);
                } else if (this.currentChildTag.equals("lon")) {
                    this.info.setLongitude(s);
                } else if (this.currentChildTag.equals("lat")) {
                    this.info.setLatitude(s);
                } else if (this.currentChildTag.toLowerCase().equals("obsdaylight")) {
                    // Not wrapped in a try: non-numeric text throws NumberFormatException out of
                    // characters and ends the parse.
                    this.info.setLocalDaylightSavings(Integer.parseInt(s));
                }
            }

            if (this.currentTag.equals("airandpollen")) {
                if (this.currentChildTag.equals("tree")) {
                    this.info.setTreePollen(s);
                } else if (this.currentChildTag.equals("weed")) {
                    this.info.setWeedPollen(s);
                } else if (this.currentChildTag.equals("grass")) {
                    this.info.setGrassPollen(s);
                } else if (this.currentChildTag.equals("mold")) {
                    this.info.setMoldPollen(s);
                } else if (this.currentChildTag.equals("airquality")) {
                    this.info.setAirQuality(s);
                }
            }

            if (this.currentTag.equals("currentconditions")) {
                if (this.currentChildTag.equals("pressure")) {
                    this.info.setCurrentPressure(s);
                } else if (this.currentChildTag.equals("temperature")) {
                    this.info.setCurrentTemperature(s);
                } else if (this.currentChildTag.equals("realfeel")) {
                    this.info.setCurrentRealFeel(s);
                } else if (this.currentChildTag.equals("humidity")) {
                    this.info.setCurrentHumidity(s);
                } else if (this.currentChildTag.equals("weathertext")) {
                    this.info.setCurrentWeatherText(s);
                } else if (this.currentChildTag.equals("weathericon")) {
                    this.info.setCurrentWeatherIcon(s);
                } else if (this.currentChildTag.equals("windgusts")) {
                    // Gusts and speed both go through convertWindSpeed, which reads the speed unit
                    // at the moment the value arrives, so a units section placed later in the feed
                    // has no effect here.
                    this.info.setCurrentWindGusts(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("windspeed")) {
                    this.info.setCurrentWindSpeed(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("winddirection")) {
                    this.info.setCurrentWindDirection(s);
                } else if (this.currentChildTag.equals("visibility")) {
                    this.info.setCurrentVisibility(s);
                } else if (this.currentChildTag.equals("uvindex")) {
                    this.info.setCurrentUvIndex(s);
                } else if (this.currentChildTag.equals("radurl")) {
                    this.currentRadar = s;
                } else if (this.currentChildTag.equals("precip")) {
                    // Converted with the precipitation unit in effect when this text arrives.
                    this.info.setCurrentPrecipationAmount(convertRainAmount(s));
                } else if (this.currentChildTag.equals("url")) {
                    this.url = s;
                }
            }

            // The day, daytime and nighttime branches all write to forecast[dayNumber], so a day
            // element must have been opened first.
            if (this.currentTag.equals("day")) {
                if (this.currentChildTag.equals("obsdate")) {
                    // Trace: "3/12/Y" splits into three parts; the first two are padded to two
                    // digits, giving "03/12/Y".
                    String[] ar = s.split("/");
                    s = "";

                    // Text without exactly three parts sets nothing, and the observation date
                    // stays "".
                    if (ar.length == 3) {
                        for (int i = 0; i < 2; i++) {
                            if (ar[i].length() == 1) {
                                s += "0" + ar[i];
                            } else {
                                s += ar[i];
                            }

                            s += "/";
                        }

                        s += ar[2];
                        this.info.forecast[dayNumber].setObservationDate(s);
                    }
                } else if (this.currentChildTag.equals("daycode")) {
                    // log an empty daycode
                    if (s != null && s.length() <= 0) {
                        Utils.Log(TAG, "Error getting daycode; code = " + s);
                    }
                    
                    // Stored in full; the short form below is derived from the same text.
                    this.info.forecast[dayNumber].setDayCode(s);

                    // "Monday" gives "Mon"; any code shorter than three characters is shown as
                    // "???".
                    if (s.length() >= 3) {
                        this.info.forecast[dayNumber].setDayCodeShort(s.substring(0, 3));
                    } else {
                        this.info.forecast[dayNumber].setDayCodeShort("???");
                    }
                } else if (this.currentChildTag.equals("sunrise")) {
                    this.info.forecast[dayNumber].setSunRise(s);
                } else if (this.currentChildTag.equals("sunset")) {
                    this.info.forecast[dayNumber].setSunSet(s);
                }
            }

            // Daytime and nighttime branches mirror each other field for field, so a new element
            // name must be added to both.
            if (this.currentTag.equals("daytime")) {
                if (this.currentChildTag.equals("txtshort")) {
                    this.info.forecast[dayNumber].setDayTxtShort(s);
                } else if (this.currentChildTag.equals("txtlong")) {
                    this.info.forecast[dayNumber].setDayTxtLong(s);
                } else if (this.currentChildTag.equals("weathericon")) {
                    this.info.forecast[dayNumber].setDayWeatherIcon(s);
                } else if (this.currentChildTag.equals("hightemperature")) {
                    this.info.forecast[dayNumber].setDayTempHi(s);
                } else if (this.currentChildTag.equals("lowtemperature")) {
                    this.info.forecast[dayNumber].setDayTempLo(s);
                } else if (this.currentChildTag.equals("realfeelhigh")) {
                    this.info.forecast[dayNumber].setDayRealFeelHi(s);
                } else if (this.currentChildTag.equals("realfeellow")) {
                    this.info.forecast[dayNumber].setDayRealFeelLo(s);
                } else if (this.currentChildTag.equals("windspeed")) {
                    this.info.forecast[dayNumber].setDayWindSpeed(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("winddirection")) {
                    this.info.forecast[dayNumber].setDayWindDirection(s);
                } else if (this.currentChildTag.equals("windgust")) {
                    this.info.forecast[dayNumber].setDayWindGust(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("maxuv")) {
                    this.info.forecast[dayNumber].setDayMaxUv(s);
                } else if (this.currentChildTag.equals("rainamount")) {
                    this.info.forecast[dayNumber].setDayRainAmount(convertRainAmount(s));
                } else if (this.currentChildTag.equals("snowamount")) {
                    // Snow is passed through as received, while rain and total precipitation are
                    // converted.
                    this.info.forecast[dayNumber].setDaySnowAmount(s);
                } else if (this.currentChildTag.equals("precipamount")) {
                    this.info.forecast[dayNumber].setDayPrecipAmount(convertRainAmount(s));
                } else if (this.currentChildTag.equals("tstormprob")) {
                    this.info.forecast[dayNumber].setDayTStormProb(s);
                }
            }

            // Writes into the same forecast slot that the daytime branch uses, selected by the
            // most recent day element.
            if (this.currentTag.equals("nighttime")) {
                if (this.currentChildTag.equals("txtshort")) {
                    this.info.forecast[dayNumber].setNightTxtShort(s);
                } else if (this.currentChildTag.equals("txtlong")) {
                    this.info.forecast[dayNumber].setNightTxtLong(s);
                } else if (this.currentChildTag.equals("weathericon")) {
                    this.info.forecast[dayNumber].setNightWeatherIcon(s);
                } else if (this.currentChildTag.equals("hightemperature")) {
                    this.info.forecast[dayNumber].setNightTempHi(s);
                } else if (this.currentChildTag.equals("lowtemperature")) {
                    this.info.forecast[dayNumber].setNightTempLo(s);
                } else if (this.currentChildTag.equals("realfeelhigh")) {
                    this.info.forecast[dayNumber].setNightRealFeelHi(s);
                } else if (this.currentChildTag.equals("realfeellow")) {
                    this.info.forecast[dayNumber].setNightRealFeelLo(s);
                } else if (this.currentChildTag.equals("windspeed")) {
                    this.info.forecast[dayNumber].setNightWindSpeed(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("winddirection")) {
                    this.info.forecast[dayNumber].setNightWindDirection(s);
                } else if (this.currentChildTag.equals("windgust")) {
                    this.info.forecast[dayNumber].setNightWindGust(convertWindSpeed(s));
                } else if (this.currentChildTag.equals("maxuv")) {
                    this.info.forecast[dayNumber].setNightMaxUv(s);
                } else if (this.currentChildTag.equals("rainamount")) {
                    this.info.forecast[dayNumber].setNightRainAmount(convertRainAmount(s));
                } else if (this.currentChildTag.equals("snowamount")) {
                    this.info.forecast[dayNumber].setNightSnowAmount(s);
                } else if (this.currentChildTag.equals("precipamount")) {
                    this.info.forecast[dayNumber].setNightPrecipAmount(convertRainAmount(s));
                } else if (this.currentChildTag.equals("tstormprob")) {
                    this.info.forecast[dayNumber].setNightTStormProb(s);
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Only this close tag flips the update to succeeded; a document cut off before it stays
        // failed.
        if (localName.equals("adc_database")) {
            this.info.setUpdateSucceeded(true);
        }

        // Clears rather than restores: after a nested section closes, currentTag is empty, not the
        // enclosing section.
        if (this.currentTag.equals(localName)) {
            this.currentTag = "";
        }

        if (this.currentChildTag.equals(localName)) {
            this.currentChildTag = "";
        }
    }

    /**
     * When the speed unit is "m/s" the value is multiplied by 3.6 and rounded: "5" gives 18.0 and
     * "18", "4.2" gives about 15.12 and "15". Any other unit, unparsable text or exception returns
     * the input unchanged.
     */
    private String convertWindSpeed(String value) {
        try {
            if (this.info.getUnitSpeed().equals("m/s")) {
                Double d = Double.parseDouble(value);
                d *= 3.6;

                value = formatRainAmount.format(d);
            }
        } catch (Exception ex) {
        }

        return value;
    }

    /**
     * When the precipitation unit is "mm" the value is multiplied by 10 and rounded: "2.5" gives
     * "25", "0.04" gives about 0.4 and "0". Any other unit or a parse failure returns the input
     * unchanged.
     */
    private String convertRainAmount(String value) {
        try {
            if (this.info.getUnitPrecipationAmount().equals("mm")) {
                Float f = Float.parseFloat(value);
                f *= 10;

                value = formatRainAmount.format(f);
            }
        } catch (Exception ex) {
        }

        return value;
    }
}

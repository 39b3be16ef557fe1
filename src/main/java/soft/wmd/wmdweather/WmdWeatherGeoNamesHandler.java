package soft.wmd.wmdweather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to parse the time zone answer of geonames:
 * <geonames><timezone>...<timezoneId>Europe/Berlin</timezoneId>...</timezone></geonames>
 * The time zone id is passed to the weather data updater.
 */
public class WmdWeatherGeoNamesHandler extends DefaultHandler {

	private String currentTag = "";
	private String timezoneId = "";
	private WmdWeatherDataUpdater info;

	public WmdWeatherGeoNamesHandler(WmdWeatherDataUpdater info) {
		super();
		this.info = info;
	}

	@Override
	public void startDocument() throws SAXException {
		timezoneId = "";
	}

	@Override
	public void endDocument() throws SAXException {
		// No time zone id (e.g. a geonames error status): the caller then tries another service
		if (timezoneId.trim().length() <= 0)
			throw new SAXException("No timezone id found");
		info.setTimezoneId(timezoneId.trim());
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		currentTag = localName;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentTag.equals("timezoneId"))
			timezoneId += new String(ch, start, length);
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (currentTag.equals(localName))
			currentTag = "";
	}
}

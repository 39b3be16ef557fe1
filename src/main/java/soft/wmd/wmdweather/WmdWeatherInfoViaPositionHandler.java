/*
 * Parses a weather XML reply with a SAX handler and passes the location code and the local GMT
 * offset to the updater it was built with. The startElement and endElement methods track the
 * current container tag (currentconditions, timezone, obsdaylight or isdaylight) and the child tag
 * inside it. The characters method fills the fields according to those tags, and endDocument turns
 * the collected text into updater calls.
 */
package soft.wmd.wmdweather;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields persist across callbacks, so each instance handles a single parse.
 */
public class WmdWeatherInfoViaPositionHandler extends DefaultHandler {

	private String currentTag = "";
	private String currentChildTag = "";
	private WmdWeatherDataUpdater info;
	private String url = "";
	private String timezone = "";
	private String obsDaylight = "";
	private boolean isDaylight = false;

	public WmdWeatherInfoViaPositionHandler(WmdWeatherDataUpdater info) {
		super();
		this.info = info;
	}

	@Override
	public void startDocument() throws SAXException {
		// This handler only ever sets the flag to false; it never sets it back to true.
		info.setUpdateSucceeded(false);
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			// Store the location code taken from the url's query string.
			String[] s = url.split("\\?");
			if (s.length > 1) {
				s = s[1].split("&");
				if (s.length > 0) {
					for (String st : s) {
						String[] kv = st.split("=");
						if (kv.length > 0
								&& (kv[0].toLowerCase().equals("zipcode") || kv[0]
										.toLowerCase().equals("loccode"))) {
							info.setLocationCode(kv[1]);
							// Only the first zipcode or loccode pair is used.
							break;
						}
					}
				}
			}
			// Update the local GMT diff value from the "h:mm" timezone.
			if (timezone.length() > 0) {
				s = timezone.split(":");
				// The value 99 means no offset was parsed, so the updater is only called when the
				// text had both an hours part and a minutes part.
				float diff = 99;
				if (s.length > 1) {
					diff = Float.parseFloat(s[0]);
					// minutes extend the offset in the direction of the hours
					float sign = s[0].trim().startsWith("-") ? -1 : 1;
					// For example, "-3:30" with daylight saving gives -3, then -2, then -2.5;
					// "5:45" without daylight saving gives 5.75.
					if (isDaylight)
						diff++;
					if (s[1].equals("30"))
						diff += sign * .5f;
					else if (s[1].equals("15"))
						diff += sign * .25f;
					else if (s[1].equals("45"))
						diff += sign * .75f;
				}
				if (diff != 99)
					info.setLocalGmtDiff(diff);
			}
		} catch (Exception er) {
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Tag names are compared in lower case, so matching ignores case.
		String element = localName.toLowerCase();
		if (element.equals("currentconditions") || element.equals("timezone")
				|| element.equals("obsdaylight") || element.equals("isdaylight")) {
			currentTag = element;
			currentChildTag = "";
		} else {
			currentChildTag = element;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String elem = new String(ch, start, length);
		if (elem.trim().length() > 0) {
			if (currentTag.equals("timezone")) {
				// The timezone and url values are appended to because a single text node can
				// arrive in several chunks.
				timezone += elem;
			} else if (currentTag.equals("obsdaylight")) {
				obsDaylight = elem;
			} else if (currentTag.equals("isdaylight")) {
				// Only the exact untrimmed text "1" sets daylight saving on; any other non-blank
				// text clears it.
				if (elem.equals("1"))
					isDaylight = true;
				else
					isDaylight = false;
			} else if (currentTag.equals("currentconditions")
					&& currentChildTag.equals("url"))
				url += elem;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (currentTag.equals(localName.toLowerCase()))
			currentTag = "";
		if (currentChildTag.equals(localName.toLowerCase()))
			currentChildTag = "";
	}
}

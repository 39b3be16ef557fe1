/*
 * Parses geocoding XML by SAX, reading only the contents of each address_component element: its
 * long_name, short_name and type texts. When a component ends, a locality type fills the city
 * names and a country type fills the country names on the result object passed to the constructor.
 * As soon as both a city and a country name are known, parsing is cut short by throwing a
 * SAXException, so the caller must treat that exception as a finished lookup.
 */
package soft.wmd.wmdweather;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler to parse a geocoding XML from google maps
 *
 */
public class GeoCodingHandler extends DefaultHandler{
    private static final String TAG = "GeoCodingHandler";
 
    private String currentTag = "";
    private String currentChildTag = "";
    
    // types of the current <address_component>
    private List<String> componentTypes = null;

    // tags for hierarchical content are found within <address_component>
    // only
    private String longName = null;
    private String shortName = null;
    
    private GeoCodingHandlerResult result = null;
    
    public GeoCodingHandler(GeoCodingHandlerResult result) {
        super();
        this.result = result;
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        // Each component starts with empty names and types, so values from the previous component
        // never leak into it.
        if (localName.equals("address_component")) {
            // start a new address component
            componentTypes = new ArrayList<String>();
            longName = null;
            shortName = null;
            currentTag = localName;
            currentChildTag = "";
        } else {
            // Any other element becomes the child tag whose text is captured, as long as it sits
            // inside an address_component.
            currentChildTag = localName;
        } 
        return;
    }

    public void characters(char[] ch, int start, int length) {
        String theString = new String(ch, start, length);
        // Whitespace-only chunks are ignored, and the parser may split one text into several
        // calls, which is why the names are appended rather than replaced.
        if (theString.trim().length() > 0) {
            // handle just the content of <address_component>
            if (currentTag.equals("address_component")) {
                if (currentChildTag.equals("long_name")) {
                	longName = longName == null ? theString : longName + theString;
                } else if (currentChildTag.equals("short_name")) {
                	shortName = shortName == null ? theString : shortName + theString;
                } else if (currentChildTag.equals("type")) {
                	componentTypes.add(theString);
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        if (localName.equals("address_component")) {
            // look what we have here
        	if (componentTypes.contains("locality")) {
        		result.cityLongName = longName;
        		result.cityShortName = shortName;
        	} else if (componentTypes.contains("country")) {
        		result.countryLongName = longName;
        		result.countryShortName = shortName;
        	}
        	// Either the long or the short name is enough on each side, so a city short name plus
        	// a country long name already stops the parse.
        	if((result.cityLongName != null || result.cityShortName != null) && 
        		(result.countryLongName != null || result.countryShortName != null)) {
        		// we have what we need for a valid geocoding entry, return immediately
        		throw new SAXException("City and country found");
        	}
        }
        // Clearing the tags on close keeps text between elements from being taken as a name or
        // type.
        if (currentTag.equals(localName)) {
            currentTag = "";
        }
        if (currentChildTag.equals(localName)) {
            currentChildTag = "";
        }
    }

}

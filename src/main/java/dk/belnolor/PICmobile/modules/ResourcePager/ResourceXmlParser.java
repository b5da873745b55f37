/*
 * Reads the resource pager XML with SAX and keeps the result in its own fields: the date range and
 * flags from the rp element, and one Resource with its blocks for each resource element. Text is
 * gathered between tags and converted when an element closes. Start and end inside a resource go
 * to the block opened last; outside a resource they set the overall range. parse returns the
 * filled handler, or null when the XML or any date fails to parse.
 */
package dk.belnolor.PICmobile.modules.ResourcePager;

import android.util.Xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class ResourceXmlParser extends DefaultHandler2 {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);
	private String textBuffer;
	Calendar start;
	Calendar end;
	boolean startToday = false;
	boolean editable = false;
	List<Resource> resources = new ArrayList<>();
	private Resource currentResource = null;
	private boolean inResource = false;
	
	static {
		// Non-lenient, so an impossible value such as month 13 is rejected instead of rolled over
		// into the next year.
		dateFormat.setLenient(false);
	}
	
	private Date parseDate(String date) throws SAXParseException {
		try {
			return dateFormat.parse(date);
		} catch(ParseException e) {
			// Turned into a SAX error so that the failure stops the parse and parse returns null.
			throw new SAXParseException("DateError", null, e);
		}
	}

	public static ResourceXmlParser parse(String source) {
		ResourceXmlParser parser = new ResourceXmlParser();
		
		try {
			Xml.parse(source, parser);
		} catch (SAXException e) {
			e.printStackTrace();
			// Any SAX failure, including a bad date, yields null instead of a half-filled result.
			parser = null;
		}
		
		return parser;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text run in several calls, so the chunks are appended; startElement
		// empties the buffer.
		textBuffer += new String(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXParseException {
		Calendar c;
		
		// inResource decides whether a date belongs to the current block or to the overall range;
		// inside a resource a block must be open, since the date is written to getCurrentBlock().
		if(localName.equalsIgnoreCase("start") && inResource) {
			currentResource.getCurrentBlock().start = Calendar.getInstance();
			c = currentResource.getCurrentBlock().start;
		} else if(localName.equalsIgnoreCase("start")) {
			start = Calendar.getInstance();
			// Weeks start on Monday in every locale: the pager's pages and week numbers derive from this.
			start.setFirstDayOfWeek(Calendar.MONDAY);
			c = start;
		} else if(localName.equalsIgnoreCase("end") && inResource) {
			currentResource.getCurrentBlock().end = Calendar.getInstance();
			c = currentResource.getCurrentBlock().end;
		} else if (localName.equalsIgnoreCase("end")) {
			end = Calendar.getInstance();
			c = end;
		} else {
			if(localName.equalsIgnoreCase("block")) {
				// Closing a block pushes it onto the resource's block list.
				currentResource.finishBlock();
			} else if(localName.equalsIgnoreCase("resource")) {
				// A resource is added only when its closing tag arrives, which also ends the
				// in-resource state for later dates.
				resources.add(currentResource);
				currentResource = null;
				inResource = false;
			}
			
			return;
		}
		
		// textBuffer holds the text since the last opening tag, which here is the date itself.
		c.setTime(parseDate(textBuffer));
	}
	
	@Override
	public void startDocument() {
		textBuffer = "";
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		textBuffer = "";
		
		if(localName.equalsIgnoreCase("rp")) {
			int len = attributes.getLength();
			for(int i = 0; i < len; i++) {
				String attributeName = attributes.getLocalName(i);
				
				if(attributeName.equalsIgnoreCase("starttoday")) {
					// A flag is true only for the value y, in any case; any other value sets it to
					// false.
					startToday = attributes.getValue(i).equalsIgnoreCase("y");
				} else if(attributeName.equalsIgnoreCase("editable")) {
					editable = attributes.getValue(i).equalsIgnoreCase("y");
				}
			}
		} else if(localName.equalsIgnoreCase("resource")) {
			inResource = true;
			currentResource = new Resource();
			int len = attributes.getLength();
			
			for(int i = 0; i < len; i++) {
				String attributeName = attributes.getLocalName(i);
				
				if(attributeName.equalsIgnoreCase("name")) {
					currentResource.name = attributes.getValue(i);
				} else if(attributeName.equalsIgnoreCase("color")) {
					currentResource.color = attributes.getValue(i);
				} else if(attributeName.equalsIgnoreCase("editable")) {
					currentResource.editable = attributes.getValue(i).equalsIgnoreCase("y");
				} else if(attributeName.equalsIgnoreCase("clickable")) {
					currentResource.clickable = attributes.getValue(i).equalsIgnoreCase("y");
				}
			}
		} else if(localName.equalsIgnoreCase("block")) {
			// Opening a block starts a new current block and saves any earlier unfinished one; its
			// text and editable attributes are set on the new block.
			currentResource.startBlock();
			int len = attributes.getLength();
			
			for(int i = 0; i < len; i++) {
				String attributeName = attributes.getLocalName(i);
				
				if(attributeName.equalsIgnoreCase("text")) {
					currentResource.getCurrentBlock().text = attributes.getValue(i);
				} else if(attributeName.equalsIgnoreCase("editable")) {
					currentResource.getCurrentBlock().editable = attributes.getValue(i).equalsIgnoreCase("y");
				}
			}
		}
	}

}

/*
 * Streams an XML response into a DataCollector. startElement clears the text buffer, sets an in_
 * flag and builds objects from attributes. characters fills their fields from element text, and
 * endElement clears the flag and attaches the finished object. Nesting is tracked only by these
 * flags, so event order matters: a station inside a waypoint, from or to gets a fresh waypoint,
 * the from station is kept as the start for later route trains, and each train that ends inside a
 * route takes the next order number. Callers read the results through getParsedData after parsing.
 */
package ro.lanteno.trenuri.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MTParser extends DefaultHandler{
	private boolean in_routes = false;
	private boolean in_route = false;
	private boolean in_ticket = false;
	private boolean in_train = false;
	private boolean in_waypoints = false;	
	private boolean in_waypoint = false;
	private boolean in_from = false;
	private boolean in_to = false;
	private boolean in_time = false;
	private boolean in_distance = false;
	private boolean in_km = false;
	private boolean in_arriving = false;
	private boolean in_stationing = false;
	private boolean in_departing = false;
	private boolean in_restriction = false;
	private boolean in_services = false;
	private boolean in_service = false;
	private boolean in_stations = false;
	private boolean in_station = false;
	private boolean in_error = false;
	/**
	 * Position of the next train within the current route, reset when a route opens.
	 */
	private int order = 0;
	private boolean in_wiki = false;
	private boolean in_comment = false;
	/** The text of the element that opened last, joined from every characters() call. */
	private StringBuilder text = new StringBuilder();
	
	/**
	 * One collector per parser instance, never reset, so reusing the parser adds to earlier
	 * results.
	 */
	private DataCollector parsedData = new DataCollector();
	
	public DataCollector getParsedData(){
		return parsedData;
	}
	
	@Override
	public void startDocument() throws SAXException{
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	@Override
	public void startElement(String namespaceURI, String p_localName,
			String p_qName, Attributes p_atts) throws SAXException {

		// Clearing here means text holds only what follows the latest opening tag, e.g. just the
		// time of a time element nested in a waypoint.
		text.setLength(0);
		if (p_localName.equals("routes")) {
			in_routes = true;
		} else if (p_localName.equals("route")) {
			in_route = true;
			// Restarting at 0 numbers the trains of each route from 0.
			order = 0;
			parsedData.addRoute("");
		} else if (p_localName.equals("train")) {
			in_train = true;
			// Missing attributes fall back to number 0, type P and an empty configuration; a
			// non-numeric number makes Integer.parseInt throw NumberFormatException.
			String tno = (p_atts.getValue("no") != null) ? p_atts.getValue("no") : "0";
			String ttype = (p_atts.getValue("type") != null) ? p_atts.getValue("type") : "P";
			String tconf = (p_atts.getValue("conf") != null) ? p_atts.getValue("conf") : "";
			parsedData.addTrain(Integer.parseInt(tno), ttype, tconf);
		} else if (p_localName.equals("from")) {
			in_from = true;
		} else if (p_localName.equals("to")) {
			in_to = true;
		} else if (p_localName.equals("station")) {
			in_station = true;
			String id = (p_atts.getValue("id") != null) ? p_atts.getValue("id") : "0";
			String coords = (p_atts.getValue("coords") != null) ? p_atts.getValue("coords") : "0,0";
			// coords holds latitude then longitude, e.g. "44.4,26.1" gives lat 44.4 and lng 26.1.
			// The name starts empty and is filled by characters.
			String[] latlng = coords.split(",");
			parsedData.addStation(Integer.parseInt(id), "", Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
			// A station inside a waypoint, from or to also starts a waypoint with 00:00 times and
			// distance 0, bound to the current train and the station just created.
			if (in_waypoint || in_from || in_to) {
				parsedData.addWaypoint("00:00", "00:00", "00:00", 0);
			}
		} else if (p_localName.equals("time")) {
			in_time = true;
		} else if (p_localName.equals("distance")) {
			in_distance = true;
		} else if (p_localName.equals("km")) {
			in_km = true;
		} else if (p_localName.equals("arriving")) {
			in_arriving = true;
		} else if (p_localName.equals("stationing")) {
			in_stationing = true;
		} else if (p_localName.equals("departing")) {
			in_departing = true;
		} else if (p_localName.equals("services")) {
			in_services = true;
		} else if (p_localName.equals("service")) {
			in_service = true;
			String serviceUrl = (p_atts.getValue("img") != null) ? p_atts.getValue("img") : "";
			// Keeps only the last path segment of the img URL, e.g. "a/b/wifi.png" gives
			// "wifi.png"; a missing img gives an empty name.
			String[] serviceUrlArray = serviceUrl.split("/");
			String serviceImg = serviceUrlArray[serviceUrlArray.length - 1];
			parsedData.addService("", serviceImg);
		} else if (p_localName.equals("ticket")) {
			in_ticket = true;
			String tCurrency = (p_atts.getValue("currency") != null) ? p_atts.getValue("currency") : "RON";
			// The cost starts at 0 and is set from the ticket text.
			parsedData.addTicket(0d, tCurrency);
		} else if (p_localName.equals("restriction")) {
			in_restriction = true;
		} else if (p_localName.equals("waypoint")) {
			in_waypoint = true;
		} else if (p_localName.equals("waypoints")) {
			in_waypoints = true;
		} else if (p_localName.equals("error")) {
			in_error = true;
			String code = (p_atts.getValue("code") != null) ? p_atts.getValue("code") : "0";
			parsedData.errorCode = Integer.parseInt(code);
		} else if (p_localName.equals("wiki")) {
			in_wiki = true;
		} else if (p_localName.equals("comment")) {
			in_comment = true;
			String id = (p_atts.getValue("id") != null) ? p_atts.getValue("id") : "";
			String author = (p_atts.getValue("name") != null) ? p_atts.getValue("name") : "";
			String date = (p_atts.getValue("date") != null) ? p_atts.getValue("date") : "";
			String grade = (p_atts.getValue("grade") != null) ? p_atts.getValue("grade") : "";
			String votes = (p_atts.getValue("votes") != null) ? p_atts.getValue("votes") : "";
			String delay = (p_atts.getValue("delay") != null) ? p_atts.getValue("delay") : "";
			parsedData.addComment(id, author, date, grade, votes, delay);
		}
		return;
	}

	@Override
	public void endElement(String namespaceURI, String p_localName, String p_qName)
			throws SAXException {
		
		if (p_localName.equals("routes")) {
			in_routes = false;
		} else if (p_localName.equals("route")) {
			in_route = false;
			parsedData.saveRoute();
		} else if (p_localName.equals("train")) {
			in_train = false;
			parsedData.saveTrain();
			// Order is used, then incremented, so the first train of a route gets 0 and the second
			// gets 1. The route train runs from station2 to the latest station.
			if (in_route) {
				parsedData.addRouteTrain(order++);
				parsedData.saveRouteTrain();		
			}
			// A train nested in a station is added to that station's list.
			if (in_station) {
				parsedData.saveStationTrain();
			}
		} else if (p_localName.equals("from")) {
			in_from = false;
			parsedData.saveWaypoint();
			// Saving the from station as station2 lets later route trains and connections use it
			// as their start.
			parsedData.saveStationFrom();
		} else if (p_localName.equals("to")) {
			in_to = false;
			parsedData.saveWaypoint();
		} else if (p_localName.equals("station")) {
			in_station = false;
			// The station is added to stations here even when it sits inside a waypoint, from or
			// to.
			parsedData.station.name = parsedData.station.name.trim();
			parsedData.saveStation();
		} else if (p_localName.equals("time")) {
			in_time = false;
		} else if (p_localName.equals("distance")) {
			in_distance = false;
		} else if (p_localName.equals("km")) {
			in_km = false;
		} else if (p_localName.equals("arriving")) {
			in_arriving = false;
		} else if (p_localName.equals("stationing")) {
			in_stationing = false;
		} else if (p_localName.equals("departing")) {
			in_departing = false;
		} else if (p_localName.equals("services")) {
			in_services = false;
		} else if (p_localName.equals("service")) {
			in_service = false;
			parsedData.saveService();
		} else if (p_localName.equals("ticket")) {
			in_ticket = false;
			parsedData.saveTicket();
		} else if (p_localName.equals("restriction")) {
			in_restriction = false;
		} else if (p_localName.equals("waypoint")) {
			in_waypoint = false;
			parsedData.saveWaypoint();
		} else if (p_localName.equals("waypoints")) {
			in_waypoints = false;		
		} else if (p_localName.equals("error")) {
			in_error = false;
		} else if (p_localName.equals("wiki")) {
			in_wiki = false;
		} else if (p_localName.equals("comment")) {
			in_comment = false;
			parsedData.saveComment();
		}
		return;
	}

	@Override
	public void characters(char[] p_caractere, int p_startOffset, int p_endOffset) {
		// SAX may hand one element's text over in several calls, so each value below is read from
		// all of its text so far.
		text.append(p_caractere, p_startOffset, p_endOffset);

		// Checked first, so any text while a station is open joins its name; the whitespace
		// around nested train elements is trimmed off when the station ends.
		if (in_station) {
			// Appends the raw chunk rather than text, since text is cleared whenever a nested
			// element opens and would lose the earlier parts of the name.
			parsedData.station.name += new String(p_caractere, p_startOffset, p_endOffset);
		} else if (in_time) {
			String cnt = text.toString();
			if (in_waypoint || in_from || in_to) {
				parsedData.waypoint.arriving = cnt;
				// A single time serves as both arrival and departure, with stationing fixed at
				// 00:01.
				parsedData.waypoint.stationing = "00:01";
				parsedData.waypoint.departing = cnt;
			}
		} else if (in_distance) {
			// Parsing runs on each chunk, so the last call wins: chunks "12" then "3" set 12, then
			// 123.
			parsedData.waypoint.distance = Integer.parseInt(text.toString());
		} else if (in_km) {
			parsedData.waypoint.distance = Integer.parseInt(text.toString());
		} else if (in_arriving) {
			parsedData.waypoint.arriving = text.toString();
		} else if (in_stationing) {
			parsedData.waypoint.stationing = text.toString();
		} else if (in_departing) {
			parsedData.waypoint.departing = text.toString();
		} else if (in_service) {
			parsedData.service.name = text.toString();
		} else if (in_ticket) {
			parsedData.ticket.cost = Double.parseDouble(text.toString());
		} else if (in_restriction) {
			// restriction text is ignored
		} else if (in_error) {
			parsedData.errorString = text.toString();
		} else if (in_comment) {
			// Each call passes the whole comment text so far, not only the new chunk.
			parsedData.addCommentText(text.toString());
		}
		return;
	}
}

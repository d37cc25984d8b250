package ro.lanteno.trenuri.parser;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler for MTApi.getData; gives subclasses a collector created with each instance.
 */
public class BaseParser extends DefaultHandler {
	public DataCollector collector = new DataCollector();
}

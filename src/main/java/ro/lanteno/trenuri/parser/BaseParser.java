package ro.lanteno.trenuri.parser;

/**
 * Gives subclasses a collector created with each instance.
 */
public class BaseParser {
	public DataCollector collector = new DataCollector();
}

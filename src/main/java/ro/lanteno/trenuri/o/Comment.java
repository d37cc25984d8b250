/*
 * Holds one comment's fields as plain strings, with key names declared alongside them; text is set
 * separately from the other fields.
 */
package ro.lanteno.trenuri.o;

public class Comment {

	/**
	 * Keys of the form "comment_*" give string names for each field of a comment.
	 */
	public static String COMMENT_ID = "comment_id";
	public static String COMMENT_NAME = "comment_name";
	public static String COMMENT_DATE = "comment_date";
	public static String COMMENT_GRADE = "comment_grade";
	public static String COMMENT_VOTES = "comment_votes";
	public static String COMMENT_DELAY = "comment_delay";
	public static String COMMENT_TEXT = "comment_text";
	
	public String id = null;
	public String name = null;
	public String date = null;
	public String grade = null;
	public String votes = null;
	public String delay = null;
	public String text = null;
	
	public Comment(String _id, String _name, String _date, String _grade, String _votes, String _delay) {
		id = _id;
		name = _name;
		date = _date;
		grade = _grade;
		votes = _votes;
		delay = _delay;
	}
	
	/**
	 * The constructor leaves text null, so it must be set here before use.
	 */
	public void addText(String _text) {
		text = _text;
	}
	
	public String toString() {
		// Concatenation prints "null" for any field that is still unset.
		return id+", "+name+", "+text;
	}
	
}

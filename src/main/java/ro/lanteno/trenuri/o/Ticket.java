/*
 * Holds a ticket price and its currency, with type, class and reservation codes that stay 0 under
 * the two-argument constructor; toString prints cost then currency, so 12.5 and "RON" give "12.5
 * RON".
 */
package ro.lanteno.trenuri.o;

public class Ticket {
	
	public static final int TICKET_TYPES = 6;
	public static final int TICKET_CLASSES = 2;
	public static final int RESERVATIONS = 8;
	
	public double cost = 0d;
	public String currency = "RON";
	public int type = 0;
	public int ticketClass = 0;
	public int reservation = 0;
	
	public Ticket(double cost, String currency){
		this.cost = cost;
		this.currency = currency;
	}
	
	public Ticket(double cost, String currency, int type, int ticketClass, int reservation){
		this.cost = cost;
		this.currency = currency;
		this.type = type;
		this.ticketClass = ticketClass;
		this.reservation = reservation;
	}
	
	public String toString(){
		return cost + " " + currency;
	}
}

/*
 * Gathers objects built by the parser in a fixed pattern: each add method builds a new object in a
 * current field, and the matching save method attaches that field to a result list or to its
 * parent object. Save methods read whatever add left there, so an add must come before its save.
 * The train, station, route or connection must already be set wherever they are used.
 */
package ro.lanteno.trenuri.parser;

import java.util.ArrayList;

import ro.lanteno.trenuri.o.Comment;
import ro.lanteno.trenuri.o.Connection;
import ro.lanteno.trenuri.o.Point;
import ro.lanteno.trenuri.o.Route;
import ro.lanteno.trenuri.o.RouteTrain;
import ro.lanteno.trenuri.o.Service;
import ro.lanteno.trenuri.o.Station;
import ro.lanteno.trenuri.o.Ticket;
import ro.lanteno.trenuri.o.Train;
import ro.lanteno.trenuri.o.Waypoint;

public class DataCollector {
	public Train train = null;
	public Station station = null;
	/**
	 * The start station, copied from station by saveStationFrom and used as the first end of route
	 * trains and connections.
	 */
	public Station station2 = null;
	public Waypoint waypoint = null;
	public Route route = null;
	public RouteTrain routeTrain = null;
	public Point point = null;
	public Connection connection = null;
	public Ticket ticket = null;
	public Service service = null;
	public Comment comment = null;
	
	public ArrayList<Train> trains = new ArrayList<Train>();
	public ArrayList<Station> stations = new ArrayList<Station>();
	public ArrayList<Route> routes = new ArrayList<Route>();
	public ArrayList<Connection> connections = new ArrayList<Connection>();
	public ArrayList<Comment> comments = new ArrayList<Comment>();
	
	/**
	 * Stay 0 and null unless the parser sees an error element.
	 */
	public int errorCode = 0;
	public String errorString = null;
	
	public void addTrain(int no, String rank, String configuration){
		train = new Train(no, rank, configuration);
	}
	
	public void saveTrain(){
		trains.add(train);
	}
	
	public void addService(String name, String img){
		service = new Service(name, img);
	}

	public void saveService(){
		train.addService(service);
	}
	
	public void addStation(int id, String name, double lat, double lng){
		station = new Station(id, name, lat, lng);
	}
	
	public void saveStation(){
		stations.add(station);
	}

	public void saveStationTrain(){
		station.addTrain(train);
	}

	public void addWaypoint(String arr, String sta, String dep, int dis){
		// Uses the current train and station, so addStation must run first to tie the waypoint to
		// the new station.
		waypoint = new Waypoint(train, station, arr, sta, dep, dis);
	}
	
	public void saveWaypoint(){
		train.addWaypoint(waypoint);
	}
	
	public void addRoute(String date){
		route = new Route(0, date, false);
	}
	
	public void saveRoute(){
		routes.add(route);
	}
	
	public void saveStationFrom(){
		station2 = station;
	}

	public void addRouteTrain(int order){
		// Pairs the saved start station2 with the latest station as the end; order is the train's
		// position in the route.
		routeTrain = new RouteTrain(route, train, station2, station, order);
	}
	
	public void saveRouteTrain(){
		route.addTrain(routeTrain);
	}
	
	public void addTicket(double cost, String currency){
		ticket = new Ticket(cost, currency);
	}
	
	public void saveTicket(){
		route.setTicket(ticket);
	}
	
	public void addConnection(){
		connection = new Connection(station2, station);
	}
	
	public void saveConnection(){
		connections.add(connection);
	}
	
	public void addPoint(double lat, double lng){
		point = new Point(0, lat, lng);
	}
	
	public void savePoint(){
		connection.addPoint(point);
	}
	
	public void addComment(String id, String author, String date, String grade, String votes, String delay){
		comment = new Comment(id, author, date, grade, votes, delay);
	}
	
	public void addCommentText(String text){
		comment.addText(text);
	}
	
	public void saveComment(){
		comments.add(comment);
	}
}

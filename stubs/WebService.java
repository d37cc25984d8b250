/*
 * Stand-in for the app's timetable and wiki web service, which cannot be had here.
 *
 * A small HTTP server on the JDK alone, listening on localhost at the port of the app's setting
 * R.string.api. Its data are the app's own stations (src/main/res/raw/stations) and the timetable
 * in stubs/timetable; it computes every answer from them and from the request, and writes compact
 * XML in the shapes that MTParser reads. Wiki comments last while the server runs; the server's
 * one dispatcher thread handles the requests one at a time.
 * Start it from the project's root: java stubs/WebService.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {

	record Stop(int station, int arriving, int departing, int km) {}

	record Train(int no, String rank, String conf, String[] services, List<Stop> stops) {}

	/** One train ridden from stop index "from" to stop index "to". */
	record Leg(Train train, int from, int to) {
		Stop start() { return train.stops.get(from); }
		Stop end() { return train.stops.get(to); }
	}

	static class Comment {
		int id, trainNo, grade, votes, delay;
		String name, date, text;
		Set<String> voters = new HashSet<>();
	}

	static final Map<String, String> SERVICE_NAMES = Map.of("auto", "Transport auto", "be", "Bilet electronic",
			"bi1", "Biciclete", "bs", "Bar snack", "bufet", "Bufet", "cls1", "Clasa 1", "cls2", "Clasa 2",
			"cuseta", "Cuseta", "dormit", "Vagon de dormit", "restaurant", "Vagon restaurant");
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);

	static final Map<Integer, String[]> stations = new HashMap<>();
	static final Map<Integer, Train> trains = new LinkedHashMap<>();
	static final List<Comment> comments = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Path.of("src/main/res/raw/stations"))) {
			if (!line.isBlank()) {
				// id,long,lat,name,large; answers give coords as "lat,long"
				String[] p = line.split(",");
				stations.put(Integer.parseInt(p[0]), p);
			}
		}
		for (String line : Files.readAllLines(Path.of("stubs/timetable"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] p = line.split(",");
				List<Stop> stops = new ArrayList<>();
				int last = 0;
				for (String s : p[4].split("\\|")) {
					String[] f = s.split(" ");
					// Times only grow along a train, so one after midnight counts a day more.
					int arr = minutes(f[1]), dep = minutes(f[2]);
					while (arr < last) arr += 24 * 60;
					while (dep < arr) dep += 24 * 60;
					last = dep;
					stops.add(new Stop(Integer.parseInt(f[0]), arr, dep, Integer.parseInt(f[3])));
				}
				trains.put(Integer.parseInt(p[0]), new Train(Integer.parseInt(p[0]), p[1], p[2], p[3].split(" "), stops));
			}
		}
		Matcher api = Pattern.compile("name=\"api\">http://localhost:(\\d+)(/[^<]*)<")
				.matcher(Files.readString(Path.of("src/main/res/values/strings.xml")));
		api.find();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(api.group(1))), 0);
		server.createContext(api.group(2), WebService::handle);
		server.start();
		System.out.println("Web service stand-in on http://localhost:" + api.group(1) + api.group(2));
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		String path = ex.getRequestURI().getPath(), get = q.get("get"), answer;
		try {
			if (get == null) {
				answer = "<ok/>";
			} else if (path.endsWith("/ws.php") && get.equals("train")) {
				answer = train(q);
			} else if (path.endsWith("/ws.php") && get.equals("search")) {
				answer = search(q);
			} else if (path.endsWith("/wiki.php") && get.equals("search")) {
				answer = wiki(Integer.parseInt(q.get("train_no")));
			} else if (path.endsWith("/wiki.php") && get.equals("post")) {
				answer = post(q);
			} else if (path.endsWith("/wiki.php") && get.equals("vote")) {
				answer = vote(q);
			} else {
				answer = error(9, "Unknown request");
			}
		} catch (RuntimeException e) {
			answer = error(10, "Bad request");
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static String train(Map<String, String> q) {
		Train t = trains.get(Integer.parseInt(q.get("id")));
		if (t == null) {
			return error(1, "Unknown train");
		}
		if (!validDate(q.get("date"))) {
			return error(2, "Bad date");
		}
		return "<train " + trainAttributes(t) + ">" + waypoints(t) + services(t) + "</train>";
	}

	static String search(Map<String, String> q) {
		int from = Integer.parseInt(q.get("from")), to = Integer.parseInt(q.get("to"));
		int via = q.containsKey("via") ? Integer.parseInt(q.get("via")) : 0;
		if (!stations.containsKey(from) || !stations.containsKey(to) || (via != 0 && !stations.containsKey(via))) {
			return error(3, "Unknown station");
		}
		if (!validDate(q.get("date"))) {
			return error(2, "Bad date");
		}
		int[] bounds = new int[4];
		String[] keys = { "l_st", "l_en", "a_st", "a_en" };
		for (int i = 0; i < 4; i++) {
			String v = q.get(keys[i]);
			if (v == null || !v.matches("\\d{1,2}:\\d{2}")) {
				return error(4, "Bad time");
			}
			bounds[i] = minutes(v);
		}
		List<List<Leg>> routes = new ArrayList<>();
		findRoutes(from, to, via, Integer.parseInt(q.get("conex")), bounds, 0, new ArrayList<>(), routes);
		routes.sort((a, b) -> a.get(0).start().departing - b.get(0).start().departing);

		StringBuilder sb = new StringBuilder("<routes>");
		for (List<Leg> route : routes) {
			sb.append("<route><ticket currency=\"RON\">")
					.append(price(route, Integer.parseInt(q.get("ticket_type")), Integer.parseInt(q.get("ticket_class")),
							Integer.parseInt(q.get("reservation"))))
					.append("</ticket>");
			for (Leg leg : route) {
				sb.append("<train ").append(trainAttributes(leg.train)).append(">")
						.append("<from>").append(station(leg.start().station)).append("<time>")
						.append(hm(leg.start().departing)).append("</time></from>")
						.append(waypoints(leg.train))
						.append("<to>").append(station(leg.end().station)).append("<time>").append(hm(leg.end().arriving))
						.append("</time><km>").append(leg.end().km - leg.start().km).append("</km></to>")
						.append(services(leg.train)).append("</train>");
			}
			sb.append("</route>");
		}
		return sb.append("</routes>").toString();
	}

	/**
	 * Every way from "at" to "to" with at most conex changes: the first train leaves within
	 * [bounds[0], bounds[1]], each change takes a train that leaves the station where the last one
	 * arrived no earlier than that on the same day, and the last train arrives within
	 * [bounds[2], bounds[3]].
	 */
	static void findRoutes(int at, int to, int via, int conex, int[] bounds, int earliest, List<Leg> path,
			List<List<Leg>> routes) {
		for (Train t : trains.values()) {
			if (path.stream().anyMatch(l -> l.train == t)) {
				continue;
			}
			for (int i = 0; i < t.stops.size(); i++) {
				int dep = t.stops.get(i).departing;
				boolean leaves = path.isEmpty() ? dep % 1440 >= bounds[0] && dep % 1440 <= bounds[1] : dep >= earliest;
				if (t.stops.get(i).station != at || !leaves) {
					continue;
				}
				for (int j = i + 1; j < t.stops.size(); j++) {
					Stop end = t.stops.get(j);
					if (path.stream().anyMatch(l -> l.start().station == end.station)) {
						continue;
					}
					path.add(new Leg(t, i, j));
					if (end.station == to) {
						int arr = end.arriving % 1440;
						if (arr >= bounds[2] && arr <= bounds[3] && (via == 0 || passes(path, via))) {
							routes.add(new ArrayList<>(path));
						}
					} else if (path.size() <= conex) {
						findRoutes(end.station, to, via, conex, bounds, end.arriving, path, routes);
					}
					path.remove(path.size() - 1);
				}
			}
		}
	}

	static boolean passes(List<Leg> route, int station) {
		for (Leg leg : route) {
			for (int k = leg.from; k <= leg.to; k++) {
				if (leg.train.stops.get(k).station == station) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The stand-in's own fare rule: per km 0.45 lei in first class and 0.30 in second, half price
	 * for every ticket type but the full one (0), and 5 lei per reservation step on each train.
	 */
	static String price(List<Leg> route, int type, int ticketClass, int reservation) {
		double price = 0;
		for (Leg leg : route) {
			int km = leg.end().km - leg.start().km;
			price += km * (ticketClass == 1 ? 0.45 : 0.30) * (type == 0 ? 1 : 0.5) + 5 * reservation;
		}
		return String.format(Locale.ROOT, "%.2f", price);
	}

	static String wiki(int trainNo) {
		if (trainNo < 1) {
			return error(1, "Unknown train");
		}
		StringBuilder sb = new StringBuilder("<wiki>");
		for (Comment c : comments) {
			if (c.trainNo == trainNo) {
				sb.append(comment(c));
			}
		}
		return sb.append("</wiki>").toString();
	}

	static String post(Map<String, String> q) {
		Comment c = new Comment();
		c.trainNo = Integer.parseInt(q.get("train_no"));
		c.name = q.getOrDefault("name", "").trim();
		c.text = q.getOrDefault("comment", "").trim();
		c.date = q.getOrDefault("date", "");
		if (c.name.isEmpty() || c.text.isEmpty()) {
			return error(5, "A name and a comment are needed");
		}
		c.grade = Integer.parseInt(q.getOrDefault("grade", "0"));
		if (c.grade < 1 || c.grade > 5) {
			return error(6, "The grade goes from 1 to 5");
		}
		c.delay = Integer.parseInt(q.getOrDefault("delay", "0"));
		c.id = comments.size() + 1;
		comments.add(c);
		return "<wiki>" + comment(c) + "</wiki>";
	}

	static String vote(Map<String, String> q) {
		int id = Integer.parseInt(q.get("id")), score = Integer.parseInt(q.get("score"));
		if (id < 1 || id > comments.size()) {
			return error(7, "Unknown comment");
		}
		Comment c = comments.get(id - 1);
		if (Math.abs(score) != 1) {
			return error(10, "Bad request");
		}
		if (!c.voters.add(q.getOrDefault("device_id", ""))) {
			return error(8, "This device has already voted on this comment");
		}
		c.votes += score;
		return "<wiki>" + comment(c) + "</wiki>";
	}

	static String comment(Comment c) {
		return "<comment id=\"" + c.id + "\" name=\"" + escape(c.name) + "\" date=\"" + escape(c.date) + "\" grade=\""
				+ c.grade + "\" votes=\"" + c.votes + "\" delay=\"" + c.delay + "\"><![CDATA["
				+ c.text.replace("]]>", "]]]]><![CDATA[>") + "]]></comment>";
	}

	static String trainAttributes(Train t) {
		return "no=\"" + t.no + "\" type=\"" + t.rank + "\" conf=\"" + t.conf + "\"";
	}

	static String station(int id) {
		String[] s = stations.get(id);
		return "<station id=\"" + id + "\" coords=\"" + s[2] + "," + s[1] + "\">" + s[3] + "</station>";
	}

	static String waypoints(Train t) {
		StringBuilder sb = new StringBuilder("<waypoints>");
		for (Stop s : t.stops) {
			sb.append("<waypoint>").append(station(s.station)).append("<arriving>").append(hm(s.arriving))
					.append("</arriving><stationing>").append(hm(s.departing - s.arriving))
					.append("</stationing><departing>").append(hm(s.departing)).append("</departing><km>")
					.append(s.km).append("</km></waypoint>");
		}
		return sb.append("</waypoints>").toString();
	}

	static String services(Train t) {
		StringBuilder sb = new StringBuilder("<services>");
		for (String s : t.services) {
			sb.append("<service img=\"img/s/").append(s).append(".png\">").append(SERVICE_NAMES.get(s)).append("</service>");
		}
		return sb.append("</services>").toString();
	}

	static String error(int code, String text) {
		return "<error code=\"" + code + "\">" + text + "</error>";
	}

	static boolean validDate(String date) {
		try {
			LocalDate.parse(date, DATE);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	static int minutes(String hm) {
		String[] p = hm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	static String hm(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}

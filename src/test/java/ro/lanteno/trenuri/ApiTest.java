/*
 * Checks MTApi against the answers of WebServiceStub, which startStub starts before every test
 * along with a new MTApi. Each request address is built by one of MTApi's static get...Address
 * methods and passed to getData. The parsed results are then read from the returned DataCollector:
 * its routes, train, comments, stations and error fields. getData also accepts a file URI and a
 * parser of the caller's own, and it returns null when no network is active. The last test checks
 * MTUtils's time and rank helpers.
 */
package ro.lanteno.trenuri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.Attributes;

import ro.lanteno.trenuri.o.Comment;
import ro.lanteno.trenuri.o.Route;
import ro.lanteno.trenuri.o.RouteTrain;
import ro.lanteno.trenuri.o.Train;
import ro.lanteno.trenuri.parser.BaseParser;
import ro.lanteno.trenuri.parser.DataCollector;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	Context ctx = RuntimeEnvironment.getApplication();
	MTApi api;

	@Before
	public void startStub() throws Exception {
		WebServiceStub.start();
		api = new MTApi(ctx);
	}

	@Test
	public void searchAnswerGivesRoutesWithTrainsStationsTimesAndTicket() {
		assertTrue(api.webserviceWorks());
		// Constanta to Brasov: only with a change in Bucuresti Nord
		DataCollector dc = api.getData(MTApi.getSearchAddress(12, 6, 0, "16/12/2026", 1, "00:00", "23:59", "00:00",
				"23:59", 0, 2, 0));
		// Exactly one route comes back; its cost is a double, so it is compared within 0.001.
		assertEquals(1, dc.routes.size());
		Route route = dc.routes.get(0);
		assertEquals(117.3, route.ticket.cost, 0.001);
		assertEquals(2, route.trains.size());
		RouteTrain first = route.trains.get(0), second = route.trains.get(1);
		assertEquals(1582, first.train.no);
		assertEquals("Constanta", first.from.name);
		// Station coordinates arrive as longitude 28.6203 and latitude 44.1633 and land in lng and
		// lat respectively.
		assertEquals(28.6203, first.from.lng, 1e-6);
		assertEquals(44.1633, first.from.lat, 1e-6);
		assertEquals("Bucuresti Nord", first.to.name);
		assertEquals("Bucuresti Nord", second.from.name);
		assertEquals("Brasov", second.to.name);
		// The route leaves Constanta at 05:00, and its second leg reaches Brasov at 12:05.
		assertEquals("05:00", route.getLeaveTime());
		assertEquals("12:05", route.getArrivalTime());

		// This is the same search with 0 rather than 1 as the fifth argument, the one in the place
		// of SearchTest.search's connections extra. It gives no route, since the only route needs
		// a change.
		dc = api.getData(MTApi.getSearchAddress(12, 6, 0, "16/12/2026", 0, "00:00", "23:59", "00:00", "23:59", 0, 2, 0));
		assertEquals(0, dc.routes.size());
	}

	@Test
	public void trainAnswerGivesItsStopsAndServices() {
		Train train = api.getData(MTApi.getTrainAddress(1691, "5/3/2026")).train;
		assertEquals("IR", train.rank);
		assertEquals(4, train.waypoints.size());
		assertEquals("Timisoara Nord", train.waypoints.get(0).station.name);
		assertEquals("03:30", train.waypoints.get(1).departing);
		assertEquals(568, train.waypoints.get(3).distance);
		// Services keep the trailing comma; ServiceImageAdapter splits on commas and String.split
		// drops the empty last piece, so this string yields at most three images.
		assertEquals("cls2.png,cuseta.png,dormit.png,", train.getServices());
	}

	@Test
	public void wikiAnswerGivesItsComments() {
		// The ampersand is passed raw to the address builder, and after the answer is parsed it is
		// read back unchanged.
		DataCollector posted = api.getData(MTApi.getWikiAddCommentAddress(7001, "Ion Pop", "16/12/2026", 10, 4,
				"Curat & la timp", "device-1"));
		assertEquals(0, posted.errorCode);
		DataCollector dc = api.getData(MTApi.getWikiSearchAddress(7001));
		assertEquals(1, dc.comments.size());
		Comment c = dc.comments.get(0);
		assertEquals("Ion Pop", c.name);
		assertEquals("Curat & la timp", c.text);
		// Grade, delay and votes come back as strings: the 10 and 4 posted as delay and grade read
		// as "10" and "4".
		assertEquals("4", c.grade);
		assertEquals("10", c.delay);
		assertEquals("0", c.votes);
	}

	@Test
	public void errorAnswerGivesCodeAndText() {
		// An unknown train number gives error code 1 with the service's text; an impossible date
		// such as 31 February gives code 2.
		DataCollector dc = api.getData(MTApi.getTrainAddress(999, "16/12/2026"));
		assertEquals(1, dc.errorCode);
		assertEquals("Unknown train", dc.errorString);
		assertEquals(2, api.getData(MTApi.getTrainAddress(1691, "31/02/2026")).errorCode);
	}

	@Test
	public void parserKeepsWholeTextsAndTheGivenParserReads() throws Exception {
		File doc = File.createTempFile("answer", ".xml");
		Files.writeString(doc.toPath(), "<wiki><station id=\"1\" coords=\"44.4467,26.0744\">Gara &amp; Halta<train no=\"7\"/>\n"
				+ "</station><comment id=\"1\">Curat &amp; la timp</comment></wiki>");
		// A file URI works as an address too. Entities are decoded, and the station name is only
		// "Gara & Halta", without the newline that follows its nested train.
		DataCollector dc = api.getData(doc.toURI().toString());
		assertEquals("Gara & Halta", dc.stations.get(0).name);
		assertEquals(7, dc.stations.get(0).trains.get(0).no);
		assertEquals("Curat & la timp", dc.comments.get(0).text);

		// A parser passed to getData is used instead of the default one, and getData returns that
		// parser's collector. Counting start tags here, wiki, station, train and comment make 4.
		BaseParser counter = new BaseParser() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				collector.errorCode++;
			}
		};
		assertEquals(4, api.getData(doc.toURI().toString(), counter).errorCode);
	}

	@Test
	public void noNetworkGivesNull() {
		// With no active network, getData returns null instead of a collector, and webserviceWorks
		// reports false.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertNull(api.getData(MTApi.getTrainAddress(1691, "16/12/2026")));
		assertTrue(!api.webserviceWorks());
	}

	@Test
	public void utilsRules() {
		// subtractTimes gives later minus earlier across midnight: from 23:50 to 01:10 is 80
		// minutes, so the result is "01:20".
		assertEquals("01:20", MTUtils.subtractTimes("01:10", "23:50"));
		assertEquals("02:05", MTUtils.subtractTimes("12:05", "10:00"));
		// Rank lookups accept lower case ("ic" finds the intercity icon) and fall back to the
		// personal train for an unknown rank.
		assertEquals(R.drawable.intercity_icon, MTUtils.getTrainRankImageResourceId("ic"));
		assertEquals(R.drawable.personal_icon, MTUtils.getTrainRankImageResourceId("XYZ"));
		assertEquals("interregio", MTUtils.getLongTrainRank("IR"));
		assertEquals("personal", MTUtils.getLongTrainRank("XYZ"));
	}
}

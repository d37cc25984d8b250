/*
 * Builds request addresses for the web service and fetches its XML answers, parsing them with SAX
 * into a DataCollector. The base address is a static field that each constructor overwrites from
 * the app's string resources, and the static address builders read it. Until an instance has been
 * created, those builders therefore produce addresses on the default base. Every fetch first
 * checks network connectivity. When offline or on any failure, a fetch returns false or null
 * instead of throwing, so callers must check the result.
 */
package ro.lanteno.trenuri;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ro.lanteno.trenuri.parser.BaseParser;
import ro.lanteno.trenuri.parser.DataCollector;
import ro.lanteno.trenuri.parser.MTParser;

/**
 * The API for communicating with the Web Service.
 */
public class MTApi {
    private static String API = "http://api.example/";
    Context ctx;
    Activity activity;

    public MTApi(Context ctx) {
        this.ctx = ctx;
        // Overwrites the shared static base, which changes the addresses that later static builder
        // calls produce.
        API = ctx.getString(R.string.api);
    }

    /**
     * True only when an active network exists and reports itself connected; every fetch method
     * below checks this before making any request.
     */
    public boolean hasConnectivity() {
        ConnectivityManager connMgr = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // This is null when no network is active, which is why the null check comes before
        // isConnected().
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        if (activeInfo != null && activeInfo.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Reports reachability by opening ws.php on API. Without connectivity no request is made
     * and the result is false. Any exception also gives false and only logs a warning.
     */
    public boolean webserviceWorks() {
        boolean connex = false;
        if (hasConnectivity()) {
            try {
                URL url = new URL(API + "ws.php");
                // Opening and closing the stream only proves that a connection succeeds; the
                // response body is never read.
                url.openStream().close();
                connex = true;
            } catch (Exception e) {
                Log.w("MTApi", "The webservice is not responding");
            }
        }
        return connex;
    }

    /**
     * Fetches the full URL in res, usually built by the static builders below, and parses it with
     * a fresh MTParser on each call. The result is null when offline or when anything fails.
     */
    public DataCollector getData(String res) {
        DataCollector myDataCollection = null;

        if (hasConnectivity()) {
            try {
                URL url = new URL(res);
                // create XMLReader
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is set on the factory before the parser is created, because
                // it only affects parsers made afterwards.
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities from remote documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // create handler
                MTParser myXmlHandler = new MTParser();
                // assign handler
                xr.setContentHandler(myXmlHandler);
                // parse, then close the stream on success and on error alike
                InputStream in = url.openStream();
                try {
                    // Parsing is synchronous and drives the handler's callbacks until the whole
                    // document has been read.
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }

                // retrieve result
                myDataCollection = myXmlHandler.getParsedData();
            } catch (Exception e) {
                // Malformed URLs, I/O errors and SAX errors all end here. They are only logged,
                // and the caller sees null.
                Log.w("MTApi", "Parsing error " + e.getMessage());
            }
        }
        return myDataCollection;
    }

    /**
     * Follows the same contract as getData(String): null when offline or on any failure. The
     * given parser reads the answer, and the result is its collector.
     */
    public DataCollector getData(String res, BaseParser parser) {
        DataCollector myDataCollection = null;

        if (hasConnectivity()) {
            try {
                URL url = new URL(res);
                // create XMLReader
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities from remote documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // assign handler
                xr.setContentHandler(parser);
                // parse, then close the stream on success and on error alike
                InputStream in = url.openStream();
                try {
                    xr.parse(new InputSource(in));
                } finally {
                    in.close();
                }

                // retrieve result
                myDataCollection = parser.collector;
            } catch (Exception e) {
                Log.w("MTApi", "Parsing error " + e.getMessage());
            }
        }
        return myDataCollection;
    }

    /**
     * Only slashes in the date and colons in the four times are percent-encoded, and every other
     * character is passed through unchanged. For example, a time of "08:30" becomes "08%3A30". The
     * connex argument is sent under the name "conex".
     */
    public static String getSearchAddress(int from, int to, int via, String date, int connex, String leaveStart, String leaveEnd,
                                          String arrivStart, String arrivStop, int ticket_type, int ticket_class, int reservation) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.
                append(API).
                append("ws.php?get=search").
                append("&from=").append(from).
                append("&to=").append(to).
                append("&date=").append(date.replaceAll("/", "%2F")).
                append("&conex=").append(connex).
                append("&l_st=").append(leaveStart.replaceAll(":", "%3A")).
                append("&l_en=").append(leaveEnd.replaceAll(":", "%3A")).
                append("&a_st=").append(arrivStart.replaceAll(":", "%3A")).
                append("&a_en=").append(arrivStop.replaceAll(":", "%3A")).
                append("&ticket_type=").append(ticket_type).
                append("&ticket_class=").append(ticket_class).
                append("&reservation=").append(reservation);
        // A via value of zero or less leaves the parameter out entirely, so the search has no
        // intermediate station.
        if (via > 0) {
            strBuilder.append("&via=").append(via);
        }
        return strBuilder.toString();
    }

    /**
     * Only the slashes in the date are encoded, the same way as in getSearchAddress.
     */
    public static String getTrainAddress(int id, String date) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.
                append(API).
                append("ws.php?get=train").
                append("&id=").append(id).
                append("&date=").append(date.replaceAll("/", "%2F"));
        return strBuilder.toString();
    }

    public static String getWikiSearchAddress(int train_no) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.
                append(API).
                append("wiki.php?get=search").
                append("&train_no=" + train_no);

        return strBuilder.toString();
    }

    /**
     * The comment id and the device id are appended without any encoding.
     */
    public static String getWikiVoteAddress(String comment_id, int vote, String imei) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.
                append(API).
                append("wiki.php?get=vote").
                append("&id=" + comment_id).
                append("&score=" + vote).
                append("&device_id=" + imei);

        return strBuilder.toString();
    }

    /**
     * The name, date and comment pass through the one-argument URLEncoder.encode, which uses the
     * platform default charset and turns spaces into "+". The device id is appended unencoded.
     */
    public static String getWikiAddCommentAddress(int train_no, String name, String date, int delay, int grade, String comment, String imei) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.
                append(API).
                append("wiki.php?get=post").
                append("&train_no=" + train_no).
                append("&name=" + URLEncoder.encode(name)).
                append("&date=" + URLEncoder.encode(date)).
                append("&delay=" + delay).
                append("&grade=" + grade).
                append("&comment=" + URLEncoder.encode(comment)).
                append("&device_id=" + imei);

        return strBuilder.toString();
    }

}

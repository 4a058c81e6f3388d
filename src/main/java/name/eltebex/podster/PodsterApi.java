/*
 * Wraps the HTTP/JSON API behind typed methods. load performs a blocking GET and returns the body
 * as text; loadJson parses that text as an object; each getter then takes a named array
 * ("podcast", "rubric" or "program") and wraps every element in a Data object. Podcast and Program
 * objects also receive the screen's densityDpi from the given Context. Static helpers map a
 * DisplayMetrics density to an image size, either as a suffix string or as a pixel width.
 */
package name.eltebex.podster;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import name.eltebex.podster.Data.Author;
import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Data.Rubric;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles communication with the Podster API.
 * 
 */
public class PodsterApi {

    // API calls.

    public static final String URL_BASE = System.getProperty("podster.api", "http://api.podster.ru/v1");
    /**
     * The endpoint strings are built from URL_BASE once, when the class loads, so setting the
     * podster.api system property after that has no effect. Most of them end with "=" so that a
     * caller can append the value directly.
     */
    public static final String URL_MAIN_NEWS = URL_BASE + "/podcasts/main?format=json&limit=";
    public static final String URL_RUBRIC_LIST = URL_BASE + "/rubrics/list?format=json";
    public static final String URL_RUBRIC = URL_BASE + "/rubric?id=";
    public static final String URL_RUBRIC_PODCASTS = URL_BASE + "/rubric/podcasts?format=json&id=";
    public static final String URL_RUBRIC_PROGRAMS = URL_BASE + "/rubric/programs";
    public static final String URL_PROGRAM_PODCASTS = URL_BASE + "/program/podcasts?format=json&id=";
    public static final String URL_PODCAST = URL_BASE + "/podcast?id=";
    public static final String URL_PROGRAM_LIST = URL_BASE + "/programs/list?format=json";

    // Search url.

    private static final String URL_SEARCH = URL_BASE + "/podcasts/search?format=json&query=";

    // Partner id.

    private static final String PARTNER_ID = "";

    // Bitmaps suffixes.

    private static final String SIZE_50 = "api50";
    private static final String SIZE_70 = "api70";
    private static final String SIZE_100 = "api100";
    private static final String SIZE_120 = "api120";
    private static final String SIZE_160 = "api160";
    private static final String SIZE_250 = "api250";
    private static final String SIZE_300 = "api300";

    /**
     * The public default is the largest suffix, so any density not handled by the helpers below
     * gets the biggest image.
     */
    public static final String DEFAULT_IMAGE_WIDTH = SIZE_300;
    private static final String XHIGH_IMAGE_SIZE = SIZE_300;
    private static final String HIGH_IMAGE_SIZE = SIZE_250;
    private static final String MEDIUM_IMAGE_SIZE = SIZE_160;

    /**
     * Pixel widths matching the suffixes above; GetImageSizeInt has to stay in step with
     * GetImageSize so a requested image and its layout size agree.
     */
    private static final int XHIGH_IMAGE_SIZE_INT = 300;
    private static final int HIGH_IMAGE_SIZE_INT = 250;
    private static final int MEDIUM_IMAGE_SIZE_INT = 160;

    /**
     * Returns size of podsters image.
     */
    public static String GetImageSize(int density) {
	// Low and medium density both map to api160, high to api250 and xhigh to api300; any other
	// value, such as DENSITY_TV, keeps the default api300.
	String result = DEFAULT_IMAGE_WIDTH;
	switch (density) {
	case DisplayMetrics.DENSITY_LOW:
	    result = MEDIUM_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_MEDIUM:
	    result = MEDIUM_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_HIGH:
	    result = HIGH_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_XHIGH:
	    result = XHIGH_IMAGE_SIZE;
	    break;
	}
	return result;
    }

    /**
     * Currently gives the same mapping as GetImageSize, so program images can be sized apart from
     * podcast images without changing callers.
     */
    public static String GetImageSizeForProgram(int density) {
	String result = DEFAULT_IMAGE_WIDTH;
	switch (density) {
	case DisplayMetrics.DENSITY_LOW:
	    result = MEDIUM_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_MEDIUM:
	    result = MEDIUM_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_HIGH:
	    result = HIGH_IMAGE_SIZE;
	    break;
	case DisplayMetrics.DENSITY_XHIGH:
	    result = XHIGH_IMAGE_SIZE;
	    break;
	}
	return result;
    }

    /**
     * Returns size of podsters image.
     */
    public static int GetImageSizeInt(int density) {
	// Starts at 300 so that unlisted densities match the string default; for example, DENSITY_HIGH
	// returns 250, the width behind api250.
	int result = XHIGH_IMAGE_SIZE_INT;
	switch (density) {
	case DisplayMetrics.DENSITY_LOW:
	    result = MEDIUM_IMAGE_SIZE_INT;
	    break;
	case DisplayMetrics.DENSITY_MEDIUM:
	    result = MEDIUM_IMAGE_SIZE_INT;
	    break;
	case DisplayMetrics.DENSITY_HIGH:
	    result = HIGH_IMAGE_SIZE_INT;
	    break;
	case DisplayMetrics.DENSITY_XHIGH:
	    result = XHIGH_IMAGE_SIZE_INT;
	    break;
	}
	return result;
    }

    /**
     * Returns podcast list from podsters main page.
     * 
     * @param context
     *            - to get the current screen resolution
     * @param count
     *            - how much podcasts to load
     * @param offset
     *            - offest, nessesaey for pagination
     * @throws JSONException
     * @throws IOException
     */
    public ArrayList<Podcast> getMainPage(Context context, int count, int offset) throws IOException, JSONException {

	ArrayList<Podcast> result = new ArrayList<Podcast>();
	// count fills the limit parameter; for example, count 20 and offset 40 request
	// "...limit=20&offset=40". A response without a "podcast" key throws JSONException, and an
	// empty array returns an empty list.
	JSONArray podcastArray = loadJson(URL_MAIN_NEWS + count + "&offset=" + offset).getJSONArray("podcast");
	for (int i = 0; i < podcastArray.length(); i++) {
	    // Each Podcast receives the device's densityDpi, which is read again for every element.
	    result.add(new Podcast(podcastArray.getJSONObject(i), context.getResources().getDisplayMetrics().densityDpi));
	}

	return result;
    }

    /**
     * Returns list of podsters rubrics.
     * 
     * @throws JSONException
     * @throws IOException
     */
    public ArrayList<Rubric> getRubrics() throws IOException, JSONException {

	ArrayList<Rubric> result = new ArrayList<Rubric>();
	// Rubrics take no density and no paging; the whole list comes from one request.
	JSONArray rubricArray = loadJson(URL_RUBRIC_LIST).getJSONArray("rubric");
	for (int i = 0; i < rubricArray.length(); i++) {
	    result.add(new Rubric(rubricArray.getJSONObject(i)));
	}

	return result;
    }

    public ArrayList<Program> getPrograms(Context context, String authorType) throws IOException, JSONException {

	// Maps the author type string to the API's numeric code: author is 2, user is 1, partner is 3,
	// and any other string falls back to 2. A null authorType throws NullPointerException in the
	// first equals call.
	int typeCode = 2;
	if (authorType.equals(Program.TYPE_AUTHOR))
	    typeCode = 2;
	else if (authorType.equals(Program.TYPE_USER))
	    typeCode = 1;
	else if(authorType.equals(Program.TYPE_PARTNER))
	    typeCode = 3;

	ArrayList<Program> result = new ArrayList<Program>();
	JSONArray programArray = loadJson(URL_PROGRAM_LIST + "&authortype=" + typeCode).getJSONArray("program");
	for (int i = 0; i < programArray.length(); i++) {
	    // The original authorType string, not the numeric code, is passed to each Program.
	    result.add(new Program(programArray.getJSONObject(i), authorType, context.getResources().getDisplayMetrics().densityDpi));
	}

	return result;
    }

    public ArrayList<Program> getProgramsByRubric(int id) {
	ArrayList<Program> result = new ArrayList<Program>();
	return result;
    }

    public ArrayList<Podcast> getPodcastsByRubric(Context context, int id, int count, int offset) throws IOException, JSONException {
	ArrayList<Podcast> result = new ArrayList<Podcast>();

	// Values are appended unencoded; for example, id 7, count 20 and offset 0 give
	// "...id=7&limit=20&offset=0".
	JSONArray podcastArray = loadJson(URL_RUBRIC_PODCASTS + id + "&limit=" + count + "&offset=" + offset).getJSONArray("podcast");
	for (int i = 0; i < podcastArray.length(); i++) {
	    result.add(new Podcast(podcastArray.getJSONObject(i), context.getResources().getDisplayMetrics().densityDpi));
	}

	return result;
    }

    public ArrayList<Podcast> getPodcastsByAuthor(int id) {
	ArrayList<Podcast> result = new ArrayList<Podcast>();
	return result;
    }

    public ArrayList<Podcast> getPodcastsByProgram(Context context, long id, int count, int offset) throws IOException, JSONException {
	ArrayList<Podcast> result = new ArrayList<Podcast>();
	// Same paging scheme as the rubric query, with a long program id.
	JSONArray podcastArray = loadJson(URL_PROGRAM_PODCASTS + id + "&limit=" + count + "&offset=" + offset).getJSONArray("podcast");
	for (int i = 0; i < podcastArray.length(); i++) {
	    result.add(new Podcast(podcastArray.getJSONObject(i), context.getResources().getDisplayMetrics().densityDpi));
	}

	return result;
    }

    /**
     * The response must be a JSON object at top level; a bare array or invalid text throws
     * JSONException.
     */
    public JSONObject loadJson(String url) throws IOException, JSONException {
	return new JSONObject(load(url));
    }

    /**
     * Returns results of api request.
     * 
     * @throws IOException
     */
    public String load(String url) throws IOException {
	// Creates a new client for every call, and execute blocks the calling thread until the
	// response arrives.
	HttpClient httpClient = new DefaultHttpClient();
	HttpGet httpGet = new HttpGet(url);

	HttpResponse response = httpClient.execute(httpGet);

	String responseString;
	// Only status 200 counts as success. Any other status, for example 404, throws an IOException
	// carrying the status line, and the body is not read.
	if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
	    // The body is always decoded as UTF-8, whatever charset the response declares.
	    responseString = new String(bytes, "UTF-8");
	} else {
	    throw new IOException("HTTP " + response.getStatusLine());
	}
	return responseString;

    }

    public ArrayList<Author> getAuthors() {
	ArrayList<Author> result = new ArrayList<Author>();
	return result;
    }

    /**
     * Returns results of search request.
     * 
     * @throws IOException
     * @throws JSONException
     */
    public ArrayList<Podcast> search(Context context, String query, int count, int offset) throws IOException, JSONException {
	// The query is URL-encoded as UTF-8, so "rock music" becomes "rock+music" and non-ASCII text
	// becomes percent escapes; the numeric parameters need no encoding.
	String enc = URLEncoder.encode(query, "utf-8");

	ArrayList<Podcast> result = new ArrayList<Podcast>();
	JSONArray podcastArray = loadJson(URL_SEARCH + enc + "&limit=" + count + "&offset=" + offset).getJSONArray("podcast");
	for (int i = 0; i < podcastArray.length(); i++) {
	    result.add(new Podcast(podcastArray.getJSONObject(i), context.getResources().getDisplayMetrics().densityDpi));
	}

	return result;
    }

}

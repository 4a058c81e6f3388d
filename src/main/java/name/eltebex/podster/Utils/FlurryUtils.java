/*
 * Reports analytics events to FlurryAgent. startSession and stopSession open and close a session,
 * and the log methods send an event name from the ID_ constants with the id and list title of a
 * program, rubric or podcast. Every method is gated on isDebug, so setting it to true turns all
 * reporting into no-ops.
 */
package name.eltebex.podster.Utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import name.eltebex.podster.Data.Podcast;
import name.eltebex.podster.Data.Program;
import name.eltebex.podster.Data.Rubric;

public class FlurryUtils {

	/**
	 * Application key passed to FlurryAgent when a session starts.
	 */
	private static final String KEY = "YOUR_FLURRY_API_KEY";
	
	public static final String ID_PROGRAM_OPEN = "program_open";
	public static final String ID_PROGRAM_OPEN_MAIN_AUTHOR = "program_open_main_author";
	public static final String ID_PROGRAM_OPEN_MAIN_PARTNER = "program_open_main_partner";
	
	public static final String ID_RUBRIC_OPEN = "rubric_open";
	
	public static final String ID_PODCAST_ADD_LIST = "podcast_add_list";
	public static final String ID_PODCAST_DOWNLOAD_STARTED = "podcast_load_started";
	public static final String ID_PODCAST_DOWNLOAD_FINISHED = "podcast_load_finished";
	public static final String ID_PODCAST_PLAY = "podcast_play";
	public static final String ID_PODCAST_PLAY_NEWS = "podcast_play_news";
	public static final String ID_PODCAST_FINISHED = "podcast_finished";
	public static final String ID_PODCAST_DELETED = "podcast_deleted";
	public static final String ID_PODCAST_RELEASE = "podcast_relese";
	
	public static final String ID_PROGRAM_FAVORITES_ADD = "program_fav_add";
	public static final String ID_PROGRAM_FAVORITES_REMOVE = "program_fav_remove";
	
	/**
	 * Parameter keys shared by the three log methods, so each of their events carries the same id
	 * and name entries.
	 */
	private static final String PARAM_ID = "id";
	private static final String PARAM_NAME = "name";
	
	/**
	 * Compile-time switch: while false every method forwards to FlurryAgent, and when true each
	 * does nothing.
	 */
	private static final boolean isDebug = false;
	
	/**
	 * The given text itself becomes the event name, with no parameters and not timed.
	 */
	public static void error(String error) {
		if(!isDebug) {
			FlurryAgent.logEvent(error);
		}
	}
	
	/**
	 * Sends ID with the program's id as text (42 becomes "42") and its list title; the true flag
	 * marks a timed event. program must not be null.
	 */
	public static void logProgram(String ID, Program program) {
		if(!isDebug) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_ID, String.valueOf(program.getId()));
			params.put(PARAM_NAME, program.getListTitle());
			FlurryAgent.logEvent(ID, params, true);
		}
	}
	
	public static void logRubric(String ID, Rubric rubric) {
		if(!isDebug) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_ID, String.valueOf(rubric.getId()));
			params.put(PARAM_NAME, rubric.getListTitle());
			FlurryAgent.logEvent(ID, params, true);
		}
	}
	
	public static void logPodcast(String ID, Podcast podcast) {
		if(!isDebug) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(PARAM_ID, String.valueOf(podcast.getId()));
			params.put(PARAM_NAME, podcast.getListTitle());
			FlurryAgent.logEvent(ID, params, true);
		}
	}
	
	/**
	 * Opens a FlurryAgent session for this context with KEY; stopSession ends it for the same
	 * context.
	 */
	public static void startSession(Context context) {
		if(!isDebug) {
			FlurryAgent.onStartSession(context, KEY);
		}
	}
	
	public static void stopSession(Context context) {
		if(!isDebug) {
			FlurryAgent.onEndSession(context);
		}
	}
}

/*
 * Builds a podcast episode from a JSON object, decoding HTML in name, lead and description,
 * shortening the publication date and pointing the cover URL at a density-specific image size.
 * toJson writes these processed values under the input keys, so a stored copy holds the short date
 * and the rewritten cover URL. Playback position and the stored flag are not written.
 */
package name.eltebex.podster.Data;

import android.text.Html;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import name.eltebex.podster.PodsterApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements ListElement,Serializable,Storeable{
	private final int id;
	private final String name;
	private final String lead;
	private final String descr;
	private final String pubdate;
	private final String url;
	private final String downloadUrl;
	private final String coverUrl;
	private final int duration;
	private final int size;
	/**
	 * Playback position starts at 0 and is not part of the JSON.
	 */
	private int elapsed;
	private String defaultWidth=PodsterApi.DEFAULT_IMAGE_WIDTH;

	/**
	 * Set only by callers; it is never read from or written to JSON.
	 */
	private boolean stored=false;
	
	public Podcast(JSONObject json, int density) throws JSONException {
		id=json.getInt("id");
		name=Html.fromHtml(json.getString("name")).toString();
		lead=Html.fromHtml(json.getString("lead")).toString();
		descr=Html.fromHtml(json.getString("descr")).toString();
		
		//pubdate
		String pubdate_tmp=json.getString("pubdate");
    	// Input is read as UTC, but the short form below uses the device's default zone, so a time
    	// near midnight UTC can show the neighbouring day.
    	SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Date parsedTimestamp=null;
    	try {
        	parsedTimestamp = format.parse(pubdate_tmp);
		} catch (ParseException e) {
			// an unparseable date is kept as it came
		}finally{
        	// A date that fails to parse, such as an already shortened one from toJson output, is
        	// kept as given.
        	if(parsedTimestamp==null){
        		pubdate=pubdate_tmp;
        	}else{
                format = new SimpleDateFormat("dd.MM.yy");
            	pubdate=format.format(parsedTimestamp);        		
        	}
		}
        		
		url=json.getString("url");
		downloadUrl=json.getString("download_url");
		// The cover URL is rewritten once here; getImageUrl ignores its size argument and returns
		// this value.
		coverUrl=json.getString("cover_url").replace("size/"+defaultWidth, "size/"+PodsterApi.GetImageSize(density));		
		duration=json.getInt("duration");
		size=json.getInt("size");

	}
	public JSONObject toJson(){
		JSONObject json=new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("lead", lead);
			json.put("descr", descr);
			json.put("pubdate", pubdate);
			json.put("url", url);
			json.put("download_url", downloadUrl);
			json.put("cover_url", coverUrl);		
			json.put("duration", duration);
			json.put("size", size);

		} catch (JSONException e) {
			e.printStackTrace();
		}		
		
		return json;
		
	}
	public boolean isStored() {
		return stored;
	}
	public void setStored(boolean stored) {
		this.stored = stored;
	}
	public int getElapsed() {
		return elapsed;
	}
	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}
	@Override
	public String getListTitle() {
		return name;
	}
	@Override
	public String getListSubtitle() {
		return lead;
	}
	@Override
	public String getImageUrl(String size) {
		return coverUrl;
	}
	public String getAudioUrl() {
		return downloadUrl;
	}
	public int getGUID() {
		return id;
	}
	public String getTitle() {
		return name;
	}
	public String getDescription() {
		return descr;
	}
	@Override
	public int getId() {
		return id;
	}
	public int getDuration() {
		return duration;
	}
	public String getPubdate() {
		return pubdate;
	}

}

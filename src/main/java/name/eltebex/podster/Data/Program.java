/*
 * Builds a program from JSON together with its author list and rubric, and keeps a type string
 * supplied by the caller. The cover URL gets the BACKGROUND color and a density-specific size.
 * toJson rebuilds the input layout, including the authors wrapper object, but leaves out the type
 * and the favorite flag.
 */
package name.eltebex.podster.Data;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

import name.eltebex.podster.PodsterApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program implements ListElement,Playlist,Storeable,Serializable,Favoriteable{
	public final static String TYPE_AUTHOR="author";
	public final static String TYPE_PARTNER="partner";
	public final static String TYPE_USER="user";
	private static final String BACKGROUND = "F3F3F3";

	private final int id;
	private final ArrayList<Author> authors=new ArrayList<Author>();
	private final int podcastCount;
	private final String coverUrl;
	private final String name;
	private final String lead;
	private final String period;
	private final String descr;
	private final Rubric rubric;
	private final String url;
	private final String type;
	private String defaultWidth=PodsterApi.DEFAULT_IMAGE_WIDTH;
	boolean favorite=false;
	
	public Program(JSONObject json, String type, int density) throws JSONException {
		id=json.getInt("id");
		// Authors arrive wrapped as {"author": [...]}; a missing wrapper or array throws
		// JSONException, and the whole program then fails to build.
		JSONArray authors=json.getJSONObject("authors").getJSONArray("author");
		for (int i = 0; i < authors.length(); i++) {
			this.authors.add(new Author(authors.getJSONObject(i)));		  
		}
		// Only the exact lowercase "/color/fff/" segment is recolored, so ".../color/fff/..."
		// becomes ".../color/F3F3F3/...".
		this.coverUrl=json.getString("cover_url").replace("/color/fff/", "/color/"+BACKGROUND+"/").replace("size/"+defaultWidth, "size/"+PodsterApi.GetImageSizeForProgram(density));
		this.podcastCount=json.getInt("podcasts_count");
		this.name=Html.fromHtml(json.getString("name")).toString();
		this.lead=Html.fromHtml(json.getString("lead")).toString();
		this.period=json.getString("period");
		this.descr=Html.fromHtml(json.getString("descr")).toString();
		this.rubric=new Rubric(json.getJSONObject("rubric"));
		// This is the only optional field: a missing url yields an empty string, while every other
		// key is required.
		this.url=json.optString("url");
		this.type=type;
		
	}
	public JSONObject toJson(){
		JSONObject json=new JSONObject();
		try {
			json.put("id", id);
			JSONArray authors=new JSONArray();
			for(Author author:this.authors){
				authors.put(author.toJson());
			}
			// Uses the same nesting the constructor reads, so the output can be parsed back.
			json.put("authors", new JSONObject().put("author", authors));
			json.put("podcasts_count", podcastCount);		
			json.put("cover_url", coverUrl);
			json.put("name", name);
			json.put("lead", lead);
			json.put("period", period);
			json.put("descr", descr);
			json.put("rubric", rubric.toJson());
			json.put("url", url);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return json;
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
	@Override
	public int getPlayListID() {
		return id;
	}
	@Override
	public int getId() {
		return id;
	}
	public Rubric getRubric() {
		return rubric;
	}
	
	public String getDescr() {
		return descr;
	}
	public String getAuthorsIds(){
		String result="";
		for(Author author:authors){
			result+=","+author.getId();
		}
		// Ids 7 and 12 build ",7,12" and return "7,12"; no authors gives an empty string.
		return result.isEmpty() ? result : result.substring(1);
	}
	@Override
	public boolean isFavorite() {
		return favorite;
	}
	@Override
	public void setFavorite(boolean favorite) {
		this.favorite=favorite;
	}
}

/*
 * Holds an author parsed from a JSON object with id, avatar_url, url and name. toJson writes those
 * same four keys, so its output can be parsed back, while the favorite flag is kept only in
 * memory.
 */
package name.eltebex.podster.Data;

import android.text.Html;

import java.io.Serializable;

import name.eltebex.podster.PodsterApi;

import org.json.JSONException;
import org.json.JSONObject;

public class Author implements ListElement,Playlist,Storeable,Serializable,Favoriteable {
	private final int id;
	private final String avatarUrl;
	private final String url;
	private final String name;
	
	private String defaultWidth=PodsterApi.DEFAULT_IMAGE_WIDTH;
	private boolean favorite=false;

	public Author(JSONObject json) throws JSONException{
		id=json.getInt("id");
		avatarUrl=json.getString("avatar_url");
		url=json.getString("url");
		name=json.getString("name");		
	}
	public JSONObject toJson(){
		JSONObject json=new JSONObject();
		try {
			json.put("id", id);
			json.put("avatar_url", avatarUrl);
			json.put("url", url);
			json.put("name", name);		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		return json;
	}
	@Override
	public String getListTitle() {
		// The name is stored raw and HTML-decoded each time it is shown.
		return Html.fromHtml(name).toString();
	}
	@Override
	public String getListSubtitle() {
		return "";
	}
	@Override
	public String getImageUrl(String size) {
		// Swaps the default size segment for the requested one; a URL without "size/"+defaultWidth
		// comes back unchanged.
		return avatarUrl.replace("size/"+defaultWidth, "size/"+size);
	}
	@Override
	public int getPlayListID() {
		return id;
	}
	@Override
	public int getId() {
		return id;
	}
	@Override
	public boolean isFavorite() {
		return favorite;
	}
	@Override
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
}

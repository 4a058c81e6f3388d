/*
 * Represents a rubric with only an id and a name, built either from JSON or from an XML DOM node.
 * It has no subtitle or image, and toJson writes id and name but not the favorite flag.
 */
package name.eltebex.podster.Data;

import java.io.Serializable;

import name.eltebex.podster.Utils.RSSUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class Rubric implements ListElement,Playlist,Storeable,Serializable,Favoriteable {
	
	private boolean favorite=false;
	private int id;
	private String name;
	
	public Rubric(JSONObject json) throws JSONException {
		id=json.getInt("id");
		name=json.getString("name");
	}
	public Rubric(Node item){
		// The id text must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		id=Integer.parseInt(RSSUtils.getNodeValueByName(item, "id"));
		name=RSSUtils.getNodeValueByName(item, "name");
	}
	
	public JSONObject toJson(){
		JSONObject json=new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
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
		return "";
	}
	@Override
	public String getImageUrl(String size) {
		// A rubric has no image, so every size gives an empty string.
		return "";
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
		this.favorite=favorite;
	}

}

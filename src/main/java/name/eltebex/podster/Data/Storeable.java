/*
 * Gives an item's JSON form and integer id for storage.
 */
package name.eltebex.podster.Data;

import org.json.JSONObject;

public interface Storeable {
	public JSONObject toJson();
	public int getId();
}

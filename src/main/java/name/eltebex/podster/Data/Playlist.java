/*
 * Exposes the integer id of an item that can serve as a playlist.
 */
package name.eltebex.podster.Data;

public interface Playlist {
	public int getPlayListID();
}

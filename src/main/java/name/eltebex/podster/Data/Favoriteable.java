/*
 * Lets an item carry a favorite flag that callers read and set.
 */
package name.eltebex.podster.Data;

public interface Favoriteable {
	public boolean isFavorite();
	public void setFavorite(boolean favorite);
}

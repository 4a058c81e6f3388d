/*
 * Supplies the title, subtitle and sized image URL shown for a list item.
 */
package name.eltebex.podster.Data;

import java.io.Serializable;

public interface ListElement extends Serializable{
	public String getListTitle();
	public String getListSubtitle();
	public String getImageUrl(String size);
}

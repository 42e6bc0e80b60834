/*
 * Callbacks for a clicked point or a bounding box, each giving its projection.
 */
package dk.evbefen.openlayers;

public interface GIS34ClickListener {

	public void click(String projection, double lon, double lat);

	public void clickBB(String projection, double ll_lon, double ll_lat, double ur_lon, double ur_lat);
}

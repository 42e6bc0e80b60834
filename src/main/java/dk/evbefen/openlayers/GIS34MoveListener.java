/*
 * One callback that receives a longitude and a latitude when invoked.
 */
package dk.evbefen.openlayers;

public interface GIS34MoveListener {

	public void move(double lon, double lat);
}

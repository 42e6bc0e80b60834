/*
 * A single no-argument click callback for an implementer to receive.
 */
package dk.evbefen.openlayers;

public interface GIS34CenterClickListener {

	public void click();
}

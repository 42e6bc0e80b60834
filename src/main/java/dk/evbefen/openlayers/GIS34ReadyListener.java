/*
 * One no-argument callback, ready, through which an implementer is notified.
 */
package dk.evbefen.openlayers;

public interface GIS34ReadyListener {

	public void ready();
}

/*
 * One callback that carries an integer seeding status to the implementer.
 */
package dk.evbefen.openlayers;

public interface GIS34SeedingListener {

	public void seedingUpdated(int status);
}

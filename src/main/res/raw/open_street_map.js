// OpenStreetMap base layer by the name map configurations use: new OpenLayers.Layer.OSM.Mapnik(name, options).
// It is OpenLayers' own OSM layer (EPSG:900913 tiles) with its standard tile urls.
OpenLayers.Layer.OSM.Mapnik = OpenLayers.Class(OpenLayers.Layer.OSM, {

	initialize: function (name, options) {

		OpenLayers.Layer.OSM.prototype.initialize.apply(this, [name, null, options]);
	},

	CLASS_NAME: 'OpenLayers.Layer.OSM.Mapnik'
});

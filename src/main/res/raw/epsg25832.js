// EPSG:25832 (ETRS89 / UTM zone 32N, the map's projection) for proj4, and OpenLayers transforms
// between it and EPSG:4326 / EPSG:900913 done by proj4 (OpenLayers 2 itself only knows Proj4js 1.x).
proj4.defs('EPSG:25832', '+proj=utm +zone=32 +ellps=GRS80 +towgs84=0,0,0,0,0,0,0 +units=m +no_defs');

(function () {

	function addTransform(from, to) {

		OpenLayers.Projection.addTransform(from, to, function (point) {

			var p = proj4(from, to, [point.x, point.y]);

			point.x = p[0];
			point.y = p[1];

			return point;
		});
	}

	var others = ['EPSG:4326', 'EPSG:900913'];

	for (var i = 0; i < others.length; i++) {

		addTransform('EPSG:25832', others[i]);
		addTransform(others[i], 'EPSG:25832');
	}
})();

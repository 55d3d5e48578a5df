/*
 * Mirrors the nested shape of a geocoding JSON answer. The fields have no setters and are only
 * read through the getters.
 */
package com.tormeza.qrcreader.models;

import java.util.List;

/**
 * The part of a geocoding answer that GenerateActivity reads: results[].geometry.location.
 */
public class GoogleMapsResult {

	private List<Result> results;

	public List<Result> getResults() {
		return results;
	}

	public static class Result {
		private Geometry geometry;

		public Geometry getGeometry() {
			return geometry;
		}
	}

	public static class Geometry {
		private MapLocation location;

		public MapLocation getLocation() {
			return location;
		}
	}

	public static class MapLocation {
		/**
		 * Latitude and longitude in degrees, named lat and lng as in the JSON.
		 */
		private double lat;
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}
}

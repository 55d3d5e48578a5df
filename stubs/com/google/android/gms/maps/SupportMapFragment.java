/* Stand-in for the map renderer's fragment: there is no map to hand out. */
package com.google.android.gms.maps;

public class SupportMapFragment {

	public GoogleMap getMap() {
		return null;
	}
}

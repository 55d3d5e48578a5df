/* Stand-in for the map renderer's map: nothing is drawn here. */
package com.google.android.gms.maps;

public class GoogleMap {
}

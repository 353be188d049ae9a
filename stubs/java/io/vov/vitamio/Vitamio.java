// Stand-in for the Vitamio player library's Vitamio (io.vov.vitamio), which can't be had here:
// the stand-in player needs no native libraries, so it is always ready.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	public static boolean initialize(Context ctx) {
		// Always true here; Vitamio's prepares its native libraries first.
		return true;
	}
}

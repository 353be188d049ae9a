// Stand-in for the Vitamio player library's LibsChecker (io.vov.vitamio): the stand-in player
// needs no native libraries, so it reports the player usable.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity ctx) {
		// Always true here; Vitamio's checks its native libraries first.
		return true;
	}
}

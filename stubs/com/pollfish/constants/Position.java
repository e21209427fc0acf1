/* Stand-in for the Pollfish survey service's panel position: only the value that the app passes. */
package com.pollfish.constants;

public enum Position {
	BOTTOM_LEFT
}

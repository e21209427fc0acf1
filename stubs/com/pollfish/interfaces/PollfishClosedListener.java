/* Stand-in for the Pollfish survey service's listener of the same name. */
package com.pollfish.interfaces;

public interface PollfishClosedListener {
	void onPollfishClosed();
}

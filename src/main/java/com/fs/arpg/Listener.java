/*
 * Start and stop hooks plus access to the owning script runner.
 */
package com.fs.arpg;

public interface Listener {
	void onStart();
	
	void onStop();
	
	ScriptRunner getOwner();
}

/*
 * Callback that receives each DirectIOEvent a controller fires.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface DirectIOListener extends EventListener {
	void directIOOccurred(DirectIOEvent e);
}

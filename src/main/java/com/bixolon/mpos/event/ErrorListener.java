/*
 * Callback that receives each ErrorEvent a controller fires.
 */
package com.bixolon.mpos.event;

import java.util.EventListener;

public interface ErrorListener extends EventListener {
	void errorOccurred(ErrorEvent e);
}

/*
 * Defines the callbacks for detected call-mode entry and for shakes.
 */
package com.peldato.mobiletoolkit;

public interface PeldaToSensorListener {

	void onEnterCallMode();

	void onShaked();
}

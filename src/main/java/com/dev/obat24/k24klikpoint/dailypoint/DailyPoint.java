/*
 * Holds only string constants: two config keys and three status values, NOT_SHOWN, SHOWN and DONE.
 */
package com.dev.obat24.k24klikpoint.dailypoint;

public class DailyPoint {

	public static final String CONFIG_KEY = "CONFIG_KEY";

	public static final String CONFIG_CAPHY_BACKGROUND_KEY = "CAPHY_BACKGROUND";

	public static final String NOT_SHOWN = "NOT_SHOWN";
	public static final String SHOWN = "SHOWN";
	public static final String DONE = "DONE";

}

/*
 * Holds int constants: three fixed raw values set in the static block, and two aliases of
 * generated menu resource ids.
 */
package com.pelvilio.base;

public abstract class ResourceIds {
	public static final int resIdFirst, resIdSecond, resIdThird;			
	static {
		resIdFirst = 2131689517;
		resIdSecond = 2131689520;
		resIdThird = 2131689522;
	}

	public static final int video_menu = com.pelvilio.R.menu.video;
	public static final int TEXT_SELECTION_MENU = com.pelvilio.R.menu.text_selection;
}

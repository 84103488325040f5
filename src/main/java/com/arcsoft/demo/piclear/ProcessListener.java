/*
 * Callbacks from PicClearEngine: getProcessResult comes first, then onProcessImgFinish.
 */
package com.arcsoft.demo.piclear;

public interface ProcessListener {

	public abstract void onProcessImgFinish();
	
	public abstract void getProcessResult();

}

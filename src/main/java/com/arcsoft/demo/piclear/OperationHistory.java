/*
 * Records one editing step: whether auto mode was on, the touched point, the mask path, whether
 * the mask was shown and whether the mode changed.
 */
package com.arcsoft.demo.piclear;

import android.graphics.Path;
import android.graphics.Point;

public class OperationHistory {

	/**
	 * A new record starts in auto mode with the mask shown, no mode change, and no point or path.
	 */
	private boolean mIsAutoMode = true;
	private Point mTouchPoint = null;
	private Path mMaskPath = null;
	private boolean mIsMaskShow = true;
	private boolean mIsModeChange = false;
	
	public void setIsAutoMode(boolean isAutoMode) {
		this.mIsAutoMode = isAutoMode;				
	}
	
	public boolean getIsAutoMode() {
		return this.mIsAutoMode;				
	}
	
	/**
	 * The given reference is stored, not copied, so later changes to this Point or Path also
	 * change the record.
	 */
	public void setTouchPoint(Point touchPoint) {
		this.mTouchPoint = touchPoint;				
	}

	public Point getTouchPoint() {
		return this.mTouchPoint;			
	}
	
	public void setMaskPath(Path maskPath) {
		this.mMaskPath = maskPath;	
	}
	
	public Path getMaskPath() {
		return this.mMaskPath;			
	}
	
	public void setIsMaskShow(boolean isMaskShow) {
		this.mIsMaskShow = isMaskShow;		
	}
	
	public boolean getIsMaskShow() {
		return this.mIsMaskShow;			
	}
	
	public void setIsModeChange(boolean isModeChange) {
		this.mIsModeChange = isModeChange;	
	}
	
	public boolean getIsModeChange() {
		return this.mIsModeChange;			
	}	
}

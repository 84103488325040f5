/*
 * A mutable width and height pair with field-by-field comparison and copying, where a null
 * argument gives false from equals and no change from copy.
 */
package com.arcsoft.demo.piclear;

public class MSize  {
	public int width;
	public int height;
	public MSize() {
	}
	public MSize(int cx,int cy) {
		width = cx;
		height = cy;
	}
	/**
	 * Equal only when both dimensions match exactly.
	 */
	public boolean equals(int wd,int ht) {
		return (width == wd) && (height == ht);
	}
	public boolean equals(MSize size) {
		return (size != null)? equals(size.width,size.height):false;
	}
	public void copy(MSize size) {
		if(size != null) {
			width = size.width;
			height = size.height;
		}
	}
	@Override
	public String toString() {
		return "MSize [width=" + width + ", height=" + height + "]";
	}

}

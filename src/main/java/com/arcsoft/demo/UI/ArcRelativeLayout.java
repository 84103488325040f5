/*
 * The RelativeLayout that main.xml uses for the description and the hint boxes.
 */
package com.arcsoft.demo.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ArcRelativeLayout extends RelativeLayout {

	public ArcRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

/*
 * A TextView whose text paint is switched to stroke style at one-pixel width in every constructor,
 * so its glyphs are drawn as outlines rather than filled shapes, while the drawing itself is left
 * to TextView.
 */
package com.arcsoft.demo.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

	private Context mContext = null;
	private static final String TAG = "ArcSoft_OutlineTextView";

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
		mContext = context;
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		mContext = context;
	}

	public OutlineTextView(Context context) {
		super(context);
		initPaint();
		mContext = context;
	}

	/**
	 * you can add some other features of paint according to your requirements
	 * 
	 * */
	public void initPaint() {
		
		// getPaint returns the view's own text paint, so this style applies to every later draw of
		// the text.
		this.getPaint().setStyle(Paint.Style.STROKE);
		this.getPaint().setStrokeWidth(1);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}

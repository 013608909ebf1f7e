/*
 * View that draws a filled circle whose radius is half the given width, centred at (radius,
 * radius) so it fits the top-left square of that width; with width 40 the circle sits at (20, 20)
 * with radius 20. Only the three-argument constructor sets the colour and radius; the others leave
 * radius at 0.
 */
package com.evrelio.dissuehubhubs.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleBackground extends View {
	private Paint paint = new Paint();
	private int color;
	private float radius;
	
	public CircleBackground(Context context) {
		super(context);
	}
	
	public CircleBackground(Context context, int c, float width) {
		super(context);
		paint = new Paint();
		paint.setColor(c);
		radius = width / 2.f;
		color = c;
	}
	
	public CircleBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    public CircleBackground(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(radius, radius, radius, paint);
    }
}

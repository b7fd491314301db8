/*
 * A view that draws a GridShape, sized from a container view, through a ShapeDrawable, and reports
 * the height that shape needs so the caller can size the view.
 */
package com.lormevex.minute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

public class HeatGrid extends View {
    private ShapeDrawable mDrawable;
    private GridShape shape;

    /**
     * Returns -1 when the view was made without grid data.
     */
    public int getDrawingHeight() {
        if (shape != null) {
            return shape.getDrawingHeight();
        } else {
            return -1;
        }
    }

    public HeatGrid(Context context) {
        super(context);
    }

    public HeatGrid(Context context, View container, GridData data) {
        super(context);

        // Reads the container's current size, so the container must already be laid out.
        shape = new GridShape(context, data, container.getWidth(), container.getHeight());
        mDrawable = new ShapeDrawable(shape);
        mDrawable.setBounds(0, 0, container.getWidth(), container.getHeight());
        mDrawable.getPaint().setColor(0xffffff00);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

}

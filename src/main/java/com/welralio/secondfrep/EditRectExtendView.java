/*
 * Shows a choice between a point base and a rectangle base as two toggle buttons kept mutually
 * exclusive, plus four toggles that mark rectangle edges as fixed. Clicking any fix toggle redraws
 * a small preview bitmap, sized by screen density, and shows it in the image view. The preview
 * holds a rectangle with a dashed line along each checked edge. The paints and density are set up
 * in the constructor, and the children are found after inflation.
 */
package com.welralio.secondfrep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class EditRectExtendView extends LinearLayout implements View.OnClickListener
{
    public EditRectExtendView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        if (dm != null) {
            // Without display metrics the field default of 1.5 stays in use.
            density = dm.density;
        }

        borderPaint = new Paint();
        borderPaint.setColor(Color.rgb(32, 255, 32));
        borderPaint.setStyle(Paint.Style.STROKE);
        // The width is truncated to whole pixels, e.g. 3 at density 1.5.
        borderPaint.setStrokeWidth( (int)(2.0*density) );

        dashPaint = new Paint();
        // Dashes and gaps are 6 dp each, scaled to pixels.
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 6.f*density, 6.f*density }, 0));
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(3.f*density);
        dashPaint.setColor(Color.rgb(255, 128, 128));
        dashPaint.setAntiAlias(true);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        pointToggle = findViewById(R.id.toggle_point);
        rectToggle = findViewById(R.id.toggle_rect);
        final CheckBox colorCheckBox = findViewById(R.id.checkbox_outer);
        final CheckBox lowThresholdCheckBox = findViewById(R.id.checkbox_lowthreshold);
        fixTopToggle = findViewById(R.id.toggle_fixtop);
        fixLeftToggle = findViewById(R.id.toggle_fixleft);
        fixRightToggle = findViewById(R.id.toggle_fixright);
        fixBottomToggle = findViewById(R.id.toggle_fixbottom);
        extendImage = findViewById(R.id.iv_extend);
        // Each toggle is optional, and a missing one just gets no listener.
        if (pointToggle != null) {
            pointToggle.setOnClickListener(this);
        }
        if (rectToggle != null) {
            rectToggle.setOnClickListener(this);
        }
        if (fixTopToggle != null) {
            fixTopToggle.setOnClickListener(this);
        }
        if (fixLeftToggle != null) {
            fixLeftToggle.setOnClickListener(this);
        }
        if (fixRightToggle != null) {
            fixRightToggle.setOnClickListener(this);
        }
        if (fixBottomToggle != null) {
            fixBottomToggle.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == pointToggle || v == rectToggle) {
            // Keeps exactly one base selected: the other toggle is cleared, and the clicked one is
            // forced back on, undoing the uncheck a ToggleButton makes when a checked one is
            // clicked again.
            final ToggleButton tb = (ToggleButton) v;
            if (tb != pointToggle) {
                pointToggle.setChecked(false);
            }
            if (tb != rectToggle) {
                rectToggle.setChecked(false);
            }
            tb.setChecked(true);
        } else {
            // Any other click, which only the fix toggles register, rebuilds the preview.
            if (extendImage != null && borderPaint != null) {
                if (bitmap == null) {
                    // The bitmap is created once and reused, 32 dp square, e.g. 48 px at density
                    // 1.5.
                    final int pix = (int) (32.0 * density);
                    bitmap = Bitmap.createBitmap(pix, pix, Bitmap.Config.ARGB_8888);
                }
                // The bitmap is cleared to transparent because the reused bitmap still holds the
                // last drawing.
                bitmap.eraseColor(0x00000000);

                final Canvas canvas = new Canvas(bitmap);
                // The rectangle is inset by an eighth on each side, e.g. from 6 to 42 px in a 48
                // px bitmap.
                final int d = canvas.getWidth() / 8;
                final int dy = canvas.getHeight() / 8;

                final float top = (float)dy;
                final float bottom = (float)(canvas.getHeight() - dy);
                final float left = (float)d;
                final float right = (float)(canvas.getWidth() - d);

                canvas.drawRect(left, top, right, bottom, borderPaint);
                if (fixTopToggle != null && fixTopToggle.isChecked()) {
                    // Each dashed line spans the whole bitmap across the matching rectangle edge.
                    canvas.drawLine(0.f, top, (float)canvas.getWidth(), top, dashPaint);
                }
                if (fixBottomToggle != null && fixBottomToggle.isChecked()) {
                    final float y = (float)(canvas.getHeight() - dy);
                    canvas.drawLine(0.f, y, (float)canvas.getWidth(), y, dashPaint);
                }
                if (fixLeftToggle != null && fixLeftToggle.isChecked()) {
                    canvas.drawLine(left, 0.f, left, (float)canvas.getHeight(), dashPaint);
                }
                if (fixRightToggle != null && fixRightToggle.isChecked()) {
                    final float x = (float)(canvas.getWidth() - d);
                    canvas.drawLine(x, 0.f, x, (float) canvas.getHeight(), dashPaint);
                }

                extendImage.setImageBitmap(bitmap);
                // The same bitmap object is handed over each time, so invalidate requests a redraw
                // of its new content.
                extendImage.invalidate();
            }
        }
    }

    /**
     * true checks the point toggle and false the rectangle toggle, and setChecked does not run
     * onClick, so no preview redraw happens here.
     */
    public void setBase(boolean rectOrPoint) {
        if (pointToggle != null) {
            pointToggle.setChecked(rectOrPoint);
        }
        if (rectToggle != null) {
            rectToggle.setChecked(!rectOrPoint);
        }
    }


    public ToggleButton pointToggle;
    public ToggleButton rectToggle;
    public ToggleButton fixTopToggle;
    public ToggleButton fixLeftToggle;
    public ToggleButton fixRightToggle;
    public ToggleButton fixBottomToggle;
    public ImageView extendImage;
    /**
     * The preview buffer is created lazily and kept for later redraws.
     */
    public Bitmap bitmap = null;
    public float density = 1.5f;
    public Paint borderPaint;
    public Paint dashPaint;
}

/*
 * Draws an icon-font badge as two centered TextViews stacked in a FrameLayout: a background glyph
 * with a foreground glyph above it, both in the Lyrix.fa typeface. Texts, colors and sizes come
 * from styleable XML attributes, and the setters change them later. Optional pressed colors are
 * swapped in on ACTION_DOWN, and the normal colors return on UP or CANCEL. The hasPBg and hasPFg
 * flags decide, per layer, whether that swap happens at all.
 */
package com.bravedex.lyrix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends FrameLayout {
    /**
     * Normal colors, kept so a release or cancel after a press can restore them.
     */
    int colorBg;
    int colorFg;
    int pColorBg;
    int pColorFg;
    boolean hasPBg;
    /**
     * Set when a pressed attribute is present or a pressed-color setter is called, and never
     * cleared afterwards.
     */
    boolean hasPFg;
    TextView tFg, tBg;

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A View's onTouchEvent consumes the gesture only when the view is clickable, so without
        // this the UP that restores the colors would never arrive.
        setClickable(true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BadgeView, 0, 0);
        String tBgString = a.getString(R.styleable.BadgeView_textBg);
        String tFgString = a.getString(R.styleable.BadgeView_textFg);
        colorBg = a.getColor(R.styleable.BadgeView_bgTint, getResources().getColor(android.R.color.black));
        colorFg = a.getColor(R.styleable.BadgeView_fgColor, getResources().getColor(android.R.color.white));
        if (a.hasValue(R.styleable.BadgeView_pressedBg)) {
            hasPBg = true;
            pColorBg = a.getColor(R.styleable.BadgeView_pressedBg, getResources().getColor(android.R.color.transparent));
        }
        if (a.hasValue(R.styleable.BadgeView_pressedFg)) {
            hasPFg = true;
            pColorFg = a.getColor(R.styleable.BadgeView_pressedFg, getResources().getColor(android.R.color.transparent));
        }
        // getDimension returns pixels, falling back to 10 and 5 px when the attributes are
        // missing, which is why both sizes are applied with COMPLEX_UNIT_PX.
        float tSizeBg = a.getDimension(R.styleable.BadgeView_bgSize, 10f);
        float tSizeFg = a.getDimension(R.styleable.BadgeView_fgSize, 5f);

        tBg = new TextView(context);
        tBg.setText(tBgString);
        tBg.setTextColor(colorBg);
        tBg.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSizeBg);
        tBg.setGravity(Gravity.CENTER);
        tBg.setTypeface(Lyrix.fa);

        tFg = new TextView(context);
        tFg.setText(tFgString);
        tFg.setTextColor(colorFg);
        tFg.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSizeFg);
        tFg.setGravity(Gravity.CENTER);
        tFg.setTypeface(Lyrix.fa);

        // tBg is added first, so tFg is drawn on top of it.
        addView(tBg);
        addView(tFg);
        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
    }

    public void refreshView() {
        invalidate();
        requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            if (hasPBg) tBg.setTextColor(pColorBg);
            if (hasPFg) tFg.setTextColor(pColorFg);
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (hasPBg) tBg.setTextColor(colorBg);
            if (hasPFg) tFg.setTextColor(colorFg);
        }

        return super.onTouchEvent(motionEvent);
    }

    public void setPressedForegroundColor(String color) {
        hasPFg = true;
        // Color.parseColor throws IllegalArgumentException on a string it cannot read; "#FF0000"
        // works, for example.
        pColorFg = Color.parseColor(color);
    }

    public void setPressedBackgroundColor(String color) {
        hasPBg = true;
        pColorBg = Color.parseColor(color);
    }

    public void setForegroundText(String text) {
        tFg.setText(text);
        refreshView();
    }

    public void setBackgroundText(String text) {
        tBg.setText(text);
        refreshView();
    }

    public void setForegroundColor(String color) {
        colorFg = Color.parseColor(color);
        tFg.setTextColor(colorFg);
        refreshView();
    }

    public void setBackgroundColor(String color) {
        // colorBg is kept too, so a release after a press restores this color.
        colorBg = Color.parseColor(color);
        tBg.setTextColor(colorBg);
        refreshView();
    }

    public void setForegroundSize(float size) {
        // setTextSize(float) uses scaled sp units, whereas the constructor sets sizes in px.
        tFg.setTextSize(size);
        refreshView();
    }

    public void setBackgroundSize(float size) {
        tBg.setTextSize(size);
        refreshView();
    }
}

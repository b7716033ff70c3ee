/*
 * Keeps two rounded GradientDrawables, one for the pressed state and one for all others, and shows
 * them through a StateListDrawable. The constructor reads radius and colours from XML; the colour
 * setters update a drawable and, the first time, install the state list as background, while
 * setRadius only reshapes the drawables.
 */
package com.meltatec.CPC.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.meltatec.CPC.R;

/**
 * A button whose background is a rounded colour that changes while pressed. Until a colour is
 * given (XML attribute or setter) the layout's own background stays.
 */
public class StateButton extends AppCompatButton {
    private final GradientDrawable normalDrawable = new GradientDrawable();
    private final GradientDrawable pressedDrawable = new GradientDrawable();
    /**
     * Flips once, when the first colour is set; from then on the state list stays as the
     * background.
     */
    private boolean colorsSet = false;
    private int normalBackgroundColor;
    private int pressedBackgroundColor;
    private float radius;

    public StateButton(Context context) {
        this(context, null);
    }

    public StateButton(Context context, AttributeSet attrs) {
        // Passes the theme's button style so the button keeps the default look.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public StateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StateButton);
        setRadius(a.getDimension(R.styleable.StateButton_radius, 0f));
        if (a.hasValue(R.styleable.StateButton_normalBackgroundColor)) {
            int normal = a.getColor(R.styleable.StateButton_normalBackgroundColor, 0);
            setNormalBackgroundColor(normal);
            // Without a pressed colour the normal one is reused, so the button shows no change
            // when pressed.
            setPressedBackgroundColor(a.getColor(R.styleable.StateButton_pressedBackgroundColor, normal));
        }
        // The TypedArray is recycled once its values are read.
        a.recycle();
    }

    public int getNormalBackgroundColor() {
        return normalBackgroundColor;
    }

    public void setNormalBackgroundColor(int color) {
        normalBackgroundColor = color;
        normalDrawable.setColor(color);
        applyBackground();
    }

    public int getPressedBackgroundColor() {
        return pressedBackgroundColor;
    }

    public void setPressedBackgroundColor(int color) {
        pressedBackgroundColor = color;
        pressedDrawable.setColor(color);
        applyBackground();
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        normalDrawable.setCornerRadius(radius);
        pressedDrawable.setCornerRadius(radius);
        invalidate();
    }

    private void applyBackground() {
        if (!colorsSet) {
            colorsSet = true;
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
            // The empty state set matches every state, so it must follow the pressed entry;
            // StateListDrawable uses the first entry that matches.
            states.addState(new int[]{}, normalDrawable);
            setBackground(states);
        }
        invalidate();
    }
}

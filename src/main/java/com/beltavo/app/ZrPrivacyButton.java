/*
 * A button that reapplies the textColor and textSize from its own XML attributes after the theme
 * style has been set. It then turns off all caps, extra font padding, the state list animator and
 * elevation, so the theme cannot change how it looks.
 */
package com.beltavo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * 隐私页专用按钮：强制使用布局中声明的文字颜色与字号，并去除全大写、阴影等主题样式。
 */
public class ZrPrivacyButton extends Button {
    public ZrPrivacyButton(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.buttonStyle);
        forceStyle(attrs);
    }

    public ZrPrivacyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        forceStyle(attrs);
    }

    private void forceStyle(AttributeSet attrs) {
        // With no attribute set, the all-caps, padding, animator and elevation resets are skipped
        // too.
        if (attrs == null) {
            return;
        }
        int[] attrIds = new int[] { android.R.attr.textSize, android.R.attr.textColor };
        TypedArray ta = getContext().obtainStyledAttributes(attrs, attrIds);
        try {
            ColorStateList textColor = ta.getColorStateList(1);
            if (textColor != null) {
                setTextColor(textColor);
            }
            // A result of -1 marks a missing size. The value comes back in whole pixels, so it is
            // applied with COMPLEX_UNIT_PX to avoid scaling it twice.
            float textSize = ta.getDimensionPixelSize(0, -1);
            if (textSize > 0) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        } finally {
            ta.recycle();
        }
        setAllCaps(false);
        setIncludeFontPadding(false);
        setStateListAnimator(null);
        setElevation(0f);
    }
}

/*
 * Stand-in for FancyButtons (mehdi.sakout.fancybuttons, not served by any registry reached here): a
 * small working replacement. A clickable row holding an optional icon and the text, on a rounded
 * background in the default colour, or the focus colour while pressed (a layout's own
 * android:background stays when it gives no fb_defaultColor). Layouts set it with the
 * attributes in stubs/res/values/fancybuttons_attrs.xml (fb_text, fb_textColor, fb_textSize,
 * fb_defaultColor, fb_focusColor, fb_radius, fb_borderColor, fb_borderWidth, fb_iconResource).
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class FancyButton extends LinearLayout {
    /**
     * Only these nine attributes are read, and the library's others, such as fb_iconPosition or
     * fb_ghost, have no effect here. The icon is always added before the text in the horizontal
     * row, so it sits at the text's left.
     */
    private static final String[] ATTRS = {"fb_text", "fb_textColor", "fb_textSize", "fb_defaultColor",
            "fb_focusColor", "fb_radius", "fb_borderColor", "fb_borderWidth", "fb_iconResource"};

    private final TextView textView;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        float density = context.getResources().getDisplayMetrics().density;
        setPadding((int) (20 * density), (int) (10 * density), (int) (20 * density), (int) (10 * density));

        CharSequence text = null;
        int textColor = Color.WHITE, defaultColor = Color.BLACK, focusColor = Color.GRAY, borderColor = Color.TRANSPARENT;
        float textSize = 15 * context.getResources().getDisplayMetrics().scaledDensity;
        float radius = 0;
        int borderWidth = 0;
        Drawable icon = null;
        boolean colorsGiven = false;

        int[] ids = attributeIds(context);
        // If any of the nine attributes is not defined in the app's package, the stub reads no fb_
        // attribute from the layout and keeps all its defaults. The library declares these
        // attributes itself and always reads them.
        if (attrs != null && ids.length == ATTRS.length) {
            TypedArray a = context.obtainStyledAttributes(attrs, ids);
            try {
                text = a.getText(index(ids, context, "fb_text"));
                textColor = a.getColor(index(ids, context, "fb_textColor"), textColor);
                textSize = a.getDimension(index(ids, context, "fb_textSize"), textSize);
                colorsGiven = a.hasValue(index(ids, context, "fb_defaultColor"));
                defaultColor = a.getColor(index(ids, context, "fb_defaultColor"), defaultColor);
                focusColor = a.getColor(index(ids, context, "fb_focusColor"), focusColor);
                radius = a.getDimension(index(ids, context, "fb_radius"), radius);
                borderColor = a.getColor(index(ids, context, "fb_borderColor"), borderColor);
                borderWidth = a.getDimensionPixelSize(index(ids, context, "fb_borderWidth"), borderWidth);
                icon = a.getDrawable(index(ids, context, "fb_iconResource"));
            } finally {
                a.recycle();
            }
        }

        if (colorsGiven || getBackground() == null) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, shape(focusColor, radius, borderColor, borderWidth));
            background.addState(new int[0], shape(defaultColor, radius, borderColor, borderWidth));
            setBackground(background);
        }

        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            iconView.setPadding(0, 0, (int) (10 * density), 0);
            addView(iconView);
        }
        textView = new TextView(context);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    private static GradientDrawable shape(int color, float radius, int borderColor, int borderWidth) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        if (borderWidth > 0) {
            shape.setStroke(borderWidth, borderColor);
        }
        return shape;
    }

    /** The resource ids of ATTRS in the app's package, sorted as obtainStyledAttributes needs. */
    private static int[] attributeIds(Context context) {
        int[] ids = new int[ATTRS.length];
        for (int i = 0; i < ATTRS.length; i++) {
            ids[i] = context.getResources().getIdentifier(ATTRS[i], "attr", context.getPackageName());
            if (ids[i] == 0) {
                return new int[0];
            }
        }
        Arrays.sort(ids);
        return ids;
    }

    private static int index(int[] sortedIds, Context context, String attr) {
        return Arrays.binarySearch(sortedIds, context.getResources().getIdentifier(attr, "attr", context.getPackageName()));
    }
}

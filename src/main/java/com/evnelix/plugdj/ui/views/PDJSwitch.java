/*
 * A two-segment switch: the left half means checked and the right half unchecked, each shown as a
 * text label or a tinted icon depending on the mode attribute. The three-argument constructor
 * reads colours, texts, drawables, padding, mode and the initial state, falling back to the
 * Widget_PDJSwitch style. init then builds the two children and wires their clicks. Every state
 * change goes through setChecked, which repaints both halves and notifies the checked-change
 * listener only when the value differs.
 */
package com.evnelix.plugdj.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnelix.plugdj.R;

public class PDJSwitch extends LinearLayout implements Checkable {

    private final static int TEXT_MODE = 0x0,
            ICON_MODE = 0x1;

    private OnSwitchClickListener clickListener;
    private OnCheckedChangeListener checkedChangeListener;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView leftLabel;
    private TextView rightLabel;
    private boolean checked = false;
    private int mode = TEXT_MODE;
    private int onColor;
    private int offColor;
    private int textColor;
    private int labelColor;
    private float textSize;
    private float iconSize;
    private Drawable leftDrawable;
    private Drawable rightDrawable;
    private String leftText;
    private String rightText;
    private int iconPadding;
    private Drawable background;

    public PDJSwitch(Context context) {
        super(context);
    }

    public PDJSwitch(Context context, AttributeSet attrs) {
        // Passes the pdjSwitchStyle theme attribute as the default style, so a theme can style
        // every switch without attributes on each view.
        this(context, attrs, R.attr.pdjSwitchStyle);
    }

    public PDJSwitch(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);

        TypedArray backgroundTA = null;
        TypedArray ta = null;
        try {
            // android:background is read through its own one-entry array, hence index 0 below, and
            // it falls back to the same style as the main array.
            backgroundTA = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.background }, defStyleRes, R.style.Widget_PDJSwitch);
            // When neither the layout nor the styles give a value, the checked half paints blue,
            // the unchecked half red, and the icon tint and label text white. Sizes and padding
            // default to 0.
            ta = context.obtainStyledAttributes(attrs, R.styleable.PDJSwitch, defStyleRes, R.style.Widget_PDJSwitch);
            // Indices follow the order of R.styleable.PDJSwitch; reordering that array
            // changes which attribute each read gets.
            onColor = ta.getColor(7, Color.BLUE);
            offColor = ta.getColor(6, Color.RED);
            textColor = ta.getColor(4, Color.WHITE);
            labelColor = ta.getColor(8, Color.WHITE);

            iconSize = ta.getDimensionPixelSize(12, 0);
            textSize = ta.getDimensionPixelSize(10, 0);

            leftDrawable = ta.getDrawable(2);
            rightDrawable = ta.getDrawable(1);
            leftText = ta.getString(11);
            rightText = ta.getString(9);
            checked = ta.getBoolean(0, false);
            mode = ta.getInt(5, TEXT_MODE);
            iconPadding = ta.getDimensionPixelSize(3, 0);
            background = backgroundTA.getDrawable(0);

            backgroundTA.recycle();
        } finally {
            if (ta != null) {
                ta.recycle();
            }
        }

        init();
    }

    private void init() {
        if (background != null) {
            setBackground(background);
        }

        // A weight sum of 1 with weight .5 on each child splits the width evenly between the two
        // halves.
        setWeightSum(1f);
        if (mode == TEXT_MODE) {
            leftLabel = createLabel(leftText);
            rightLabel = createLabel(rightText);

            addView(leftLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));
            addView(rightLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));
        }
        else if (mode == ICON_MODE) {
            // textColor tints the icons with SRC_ATOP, which keeps their shape. Icon mode needs
            // both drawables, since each is tinted here.
            leftDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            rightDrawable.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            leftIcon = createIcon(leftDrawable);
            rightIcon = createIcon(rightDrawable);

            addView(leftIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));
            addView(rightIcon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, .5f));
        }

        // Child 0 is the left half. A tap does nothing while the switch is disabled or already
        // checked. Otherwise it passes true to the click listener before calling setChecked, so
        // the click listener runs before the checked-change listener.
        getChildAt(0).setOnClickListener(view -> {
            if (!isEnabled() || isChecked()) {
                return;
            }

            if (clickListener != null) {
                clickListener.onSwitchClicked(true);
            }

            setChecked(true);
        });

        // Child 1 mirrors the left half: it acts only while checked, and it reports false.
        getChildAt(1).setOnClickListener(view -> {
            if (!isEnabled() || !isChecked()) {
                return;
            }

            if (clickListener != null) {
                clickListener.onSwitchClicked(false);
            }

            setChecked(false);
        });

        // Apply the initial backgrounds from the checked attribute
        setChecked(checked);
    }

    private ImageView createIcon(Drawable drawable) {
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(drawable);
        view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        return view;
    }

    private TextView createLabel(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        // Labels use labelColor; textColor only tints icons.
        view.setTextColor(labelColor);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public void setOnSwitchClickListener(OnSwitchClickListener onSwitchClickListener) {
        clickListener = onSwitchClickListener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Exactly one half has a fill: onColor on the left when checked, or offColor on the right
        // when not. The other half's background is cleared.
        if (checked) {
            getChildAt(0).setBackgroundColor(onColor);
            getChildAt(1).setBackground(null);
        }
        else {
            getChildAt(0).setBackground(null);
            getChildAt(1).setBackgroundColor(offColor);
        }

        // The field changes after the listener runs, so isChecked called inside the listener still
        // returns the old value. A call with the current value only repaints, so the initial call
        // from init fires nothing.
        if (this.checked != checked) {
            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(checked);
            }

            this.checked = checked;
        }

    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked, so the checked-change listener fires but the click listener
        // does not.
        setChecked(!isChecked());
    }

    public interface OnSwitchClickListener {
        public void onSwitchClicked(boolean on);
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged(boolean on);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        this.checkedChangeListener = onCheckedChangeListener;
    }
}

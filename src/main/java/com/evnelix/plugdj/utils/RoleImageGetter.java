/*
 * Html.ImageGetter that maps role names, matched ignoring case, to chat icon drawables. Each icon
 * is sized from a 15 dp value that is converted to pixels once, in the constructor. An unknown
 * name returns null with no bounds set.
 */
package com.evnelix.plugdj.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

import com.evnelix.plugdj.R;

public class RoleImageGetter implements Html.ImageGetter
{
    private float iconSize;
    private Context context;

    public RoleImageGetter(Context context)
    {
        this.context = context;
        // This is computed once from the display metrics; at a density of 2.0, 15 dp becomes 30
        // px.
        this.iconSize = dpToPx(15);
    }

    @Override
    public Drawable getDrawable(String s)
    {
        Drawable dr = null;
        if(s.equalsIgnoreCase("rdj"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_dj);
        }
        else if(s.equalsIgnoreCase("bouncer"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_bouncer);
        }
        else if(s.equalsIgnoreCase("manager"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_manager);
        }
        else if(s.equalsIgnoreCase("host"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_host);
        }
        else if(s.equalsIgnoreCase("ba"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_ba);
        }
        else if(s.equalsIgnoreCase("admin"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_menu);
        }
        else if(s.equalsIgnoreCase("moderator"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_site_moderator);
        }
        else if(s.equalsIgnoreCase("plot"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_plot_member);
        }
        else if(s.equalsIgnoreCase("promoter"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_promoter);
        }
        else if(s.equalsIgnoreCase("sub"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_sub);
        }
        else if(s.equalsIgnoreCase("silversub"))
        {
            dr = context.getResources().getDrawable(R.drawable.icon_chat_silver_sub);
            // Only the silver sub icon is tinted. SRC_ATOP keeps the drawable's alpha and paints
            // the fixed colour over its visible pixels.
            dr.setColorFilter(Color.parseColor("#8391ae"), PorterDuff.Mode.SRC_ATOP);
        }

        if(dr != null)
        {
            // The top edge sits 3 dp above the origin, so at a density of 2.0 the box runs from
            // (0,-6) to (30,30), making it 30 px wide and 36 px tall.
            dr.setBounds(0, -(int) (dpToPx(3)), (int) iconSize, (int) iconSize);
        }

        return dr;
    }

    /**
     * Scales dp by the display metrics, so the result is a float; the int casts at the call sites
     * truncate it.
     */
    public float dpToPx(int dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

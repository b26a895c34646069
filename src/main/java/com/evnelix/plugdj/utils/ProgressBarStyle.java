/*
 * Base for styles applied to a MaterialProgressBar. It carries an indeterminate flag, false by
 * default, that subclasses can read in apply.
 */
package com.evnelix.plugdj.utils;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public abstract class ProgressBarStyle
{
    private boolean indeterminate = false;

    public boolean isIndeterminate()
    {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate)
    {
        this.indeterminate = indeterminate;
    }

    public abstract void apply(MaterialProgressBar progressBar);
}

/*
 * Toolbar whose title scrolls as a marquee instead of being cut off. Each setTitle first tries,
 * until it succeeds, to reach the Toolbar's private title TextView by reflection and switch it to
 * marquee ellipsizing. After the title is set, it selects that view, since a marquee only runs
 * while its TextView is selected.
 */
package com.dev.obat24.tools;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class MarqueeToolbar extends Toolbar {

    TextView title;
    /**
     * Becomes true once reflectTitle has stored a non-null title view; until then, each setTitle
     * retries the lookup.
     */
    boolean reflected = false;

    public MarqueeToolbar(Context context) {
        super(context);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTitle(CharSequence tit) {
        if (!reflected) {
            reflected = reflectTitle();
        }

        super.setTitle(tit);
        //Just keep telling title to select.
        selectTitle();
    }

    @Override
    public void setTitle(int resId) {
        if (!reflected) {
            reflected = reflectTitle();
        }

        super.setTitle(resId);
        selectTitle();
    }

    //for inner textview
    private boolean reflectTitle() {
        try {
            Class<?> c = Toolbar.class;
            // Reads the Toolbar's private mTitleTextView field. If no field has that name,
            // NoSuchFieldException makes the method return false, and titles show without a
            // marquee.
            Field textViewTitle = c.getDeclaredField("mTitleTextView");
            textViewTitle.setAccessible(true);
            title = (TextView) textViewTitle.get(this);
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // -1 makes the marquee repeat without end.
            title.setMarqueeRepeatLimit(-1);
            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing until reflection has found the title view.
     */
    public void selectTitle() {
        if (title != null) {
            title.setSelected(true);
        }
    }

}

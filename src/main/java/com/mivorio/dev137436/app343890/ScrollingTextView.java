/*
 * A TextView that always reports focus and ignores focus-loss events, so TextView behaviour that
 * depends on focus, such as marquee scrolling, keeps running while another view holds focus.
 */
package com.mivorio.dev137436.app343890;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView 
{
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    public ScrollingTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) 
    {
        super(context);
    }

    @Override
    public boolean isFocused() 
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
    {
        // Only focus gains reach TextView; losses are swallowed, so its focus-dependent state is
        // not reset by them.
        if(focused)
        	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    
    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Likewise, losing window focus is not passed on to TextView.
        if(focused)
        	super.onWindowFocusChanged(focused);
    }
}

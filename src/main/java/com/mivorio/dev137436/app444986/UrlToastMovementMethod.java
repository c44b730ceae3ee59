package com.mivorio.dev137436.app444986;

import android.content.ActivityNotFoundException;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A custom {@link LinkMovementMethod} that falls back to showing a toast with the URL if no
 * activity is found to handle the given URL
 */
final class UrlToastMovementMethod extends LinkMovementMethod
{

    /**
     * One shared instance and format for all callers, so the last format set applies everywhere.
     */
    private static UrlToastMovementMethod instance;

    private static String format;

    /**
     * Returns the singleton instance, creating it on the first call. Later calls clear the
     * format String
     *
     * @return The singleton instance
     */
    public static UrlToastMovementMethod getInstance()
    {
        if (instance == null) {
            instance = new UrlToastMovementMethod();
        } else {
            format = null;
        }

        return instance;
    }

    /**
     * Sets the format String and returns the singleton instance, which is null if
     * {@link #getInstance()} was never called
     *
     * @param formatStr A format String to be used if the link cannot be opened
     * @return The singleton instance
     */
    public static UrlToastMovementMethod getInstance(String formatStr)
    {
        format = formatStr;
        return instance;
    }

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        boolean result = true;

        try {
            // The superclass opens the link and throws if no activity handles it.
            result = super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            // Maps the touch point to a text offset the same way LinkMovementMethod does: remove
            // padding, add scroll.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
                // Only the first span at the offset is used. No toast appears unless a format was
                // set.
                if (links.length != 0) {
                    String url = links[0].getURL();

                    if (format != null && url != null) {
                        String msg = String.format(format, url);
                        Toast.makeText(widget.getContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // After the exception result stays true, so the touch counts as handled.
        return result;
    }
}

// Stand-in for the circular reveal library, which no registry here serves: a plain FrameLayout,
// since the platform's reveal needs no clipping parent.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

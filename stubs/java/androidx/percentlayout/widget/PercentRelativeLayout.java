// Stand-in for androidx percentlayout's PercentRelativeLayout: only the members this app calls; a plain RelativeLayout (percent sizes are not read: the served AAR is built on the old support library).
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Implemented by receive helpers passed to deep-link success listeners; takes a Context.
 */
package com.dorvarel.interfaces;

import android.content.Context;

public interface DeepLinkHelper {

    public void receivedAction(Context context);
}

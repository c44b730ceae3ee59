/*
 * Two action callbacks: one receives an Activity and View, one takes nothing.
 */
package com.mivorio.dev137436.app444986;

import android.app.Activity;
import android.view.View;

public interface OnItemActionListener {

    void onActionWithView(final Activity activity, final View v);

    void onAction();

}

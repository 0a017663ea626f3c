/*
 * An adapter contract with a teardown call and a click-listener setter.
 */
package com.torvato.lib.core.widget;

import android.view.View;

public interface IMDBaseAdapter {
    void destory();

    void setOnClickListener(View.OnClickListener l);
}

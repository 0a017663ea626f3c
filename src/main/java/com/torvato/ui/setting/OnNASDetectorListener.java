/*
 * Callback that hands over the ServerList from a NAS detection run.
 */
package com.torvato.ui.setting;

import com.lge.nas.filemanager.nasdetector.ServerList;

interface OnNASDetectorListener {
    void onNASDetectorResult(ServerList sl);
}

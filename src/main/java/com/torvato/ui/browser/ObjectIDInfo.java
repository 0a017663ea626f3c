/*
 * Carries a container ID, optional placeholder row and search flag.
 */
package com.torvato.ui.browser;

import com.torvato.lib.core.Data;

class ObjectIDInfo {
    Data data = null;
    String objectID = null;
    boolean isSearch = false;
}

/*
 * Callback contract for LocalTask results, giving either the loaded items or a failure message
 * along with the paging values, total count, request parameters and caller object.
 */
package com.torvato.ui.local;

import com.torvato.lib.core.IData;

import java.util.HashMap;
import java.util.List;

public interface OnLocalDataListener {
	
	/**
	 * LocalTask always passes reqCount as 0.
	 */
	void onLocalDataLoadSuccess(List<IData> data,
			int startingIndex, int requestedCount, int reqCount, int totalCount,
			HashMap<String, String> map, Object obj);

	void onLocalDataLoadFail(String message, int startingIndex,
			int requestedCount, int totalCount, HashMap<String, String> map,
			Object obj);

}

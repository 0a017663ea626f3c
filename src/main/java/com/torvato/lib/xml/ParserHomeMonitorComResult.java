/*
 * Holds a home-monitoring result message, error text and session code. isError is true unless
 * resultMsg is non-null and StringUtil.equalData matches it with "ok".
 */
package com.torvato.lib.xml;

import com.torvato.lib.core.util.StringUtil;

public class ParserHomeMonitorComResult {

	public boolean checkValue = false;
	/*
	 * ir_result          ok : 성공, 그 외 : 실패
	 */
	public String resultMsg = null;

	// Error...
	public String mErrorString = null;
	public String mSessionCode = null;

	public boolean isError() {
		if (resultMsg == null || !StringUtil.equalData(resultMsg, "ok")) {
			return true;
		} else
			return false;
	}
}

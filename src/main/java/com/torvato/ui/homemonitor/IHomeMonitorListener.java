/*
 * Callbacks a stream view uses to report errors, stop requests and end of data.
 */
package com.torvato.ui.homemonitor;

import com.torvato.lib.xml.vo.CamInfoData;

public interface IHomeMonitorListener{
	public void onError(CamInfoData data,int telCode);
	public void onRequestStreamStop(CamInfoData data);
	public void onEOF();
}

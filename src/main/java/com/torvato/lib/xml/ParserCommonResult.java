package com.torvato.lib.xml;

public class ParserCommonResult {
	/*
	 * ir_result           ok : Login 성공 ng False : Login 실패
	 */
	public boolean isLoginOk = false;
	public boolean isHostNotFound = false;
	public String successMsg1 = null;
	public String successMsg2 = null;
	// Error...
	public XMLProtocol.NetworkErrorCode eErrorCode = XMLProtocol.NetworkErrorCode.NO_ERROR; // 에러코드 예외 처리.
	public String mErrorString = null;

	public boolean isError() {
		// Counts as an error when successMsg1 was never set, even if eErrorCode is still NO_ERROR.
		if (successMsg1 == null || XMLProtocol.NetworkErrorCode.NO_ERROR != eErrorCode) {
			return true;
		} else {
			return false;
		}
	}
}

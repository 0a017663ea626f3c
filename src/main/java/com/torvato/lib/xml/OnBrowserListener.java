package com.torvato.lib.xml;

import java.util.HashMap;

/**
 *  Http Download완료시 결과를 받는 Listener 
 * @param <T> 콜백으로 들어오는 Entity IData
 */
public interface OnBrowserListener<T> {

	/**
	 * 다운로드 완료 ( 파싱까지 완료 )
	 * @param result	파싱된 결과 전달
	 * @param requestCnt	요청한 리스트 수
	 * @param totlalCnt	총 리스트 수
	 * @param startIdx	현재 리스트 위치
	 * @param OKIndex	이전까지 성공한 작업의 위치 
	 * @param params  분류 구간값(폴더 구조가 트리라서 각수 많은 Key ==> null Check)
	 * @param exterData	해당 Data가 어떤 정보를 담고 있는지 알수 있는 값
	 */
	public void onDownloadSuccess(T result, int requestCnt, int totlalCnt, int startIdx, int OKIndex, HashMap<String, String> params, Object exterData);

	/**
	 * 다운로드 실패처리
	 * 
	 * @param eErrorType 네트워크 타입 인덱스(Client/Xml Parsing,.. 등의 에러처리)
	 * @param errString Client에서 처리된 에러 메시지 핸들링(최근에 처리된..)
	 * @param eErrorCode 서버에서 받은 에러 메시지 핸들링
	 * @param requestCnt	요청한 리스트 수
	 * @param totlalCnt	총 리스트 수
	 * @param startIdx	현재 리스트 위치
	 * @param exterData	해당 Data가 어떤 정보를 담고 있는지 알수 있는 값
	 */
	public void onDownloadFail(XMLProtocol.NetworkErrorType eErrorType, String errString, XMLProtocol.NetworkErrorCode eErrorCode, int requestCnt, int totlalCnt, int startIdx, HashMap<String, String> params, Object exterData);
	
	/**
	 * @param requestCnt	요청한 리스트 수
	 * @param totlalCnt	총 리스트 수
	 * @param exterData	해당 Data가 어떤 정보를 담고 있는지 알수 있는 값
	 */
	public void onTotalNoMatches(int requestCnt, int totlalCnt, HashMap<String, String> params, Object exterData);
}

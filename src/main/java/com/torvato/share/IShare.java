package com.torvato.share;

/**
 * 소셜네트워크 공유에서 사용할 인터페이스
 */
public interface IShare {
	/** 파일 or 데이터를 넘길 인텐트의 String*/
	String INTENT_SHARE_SOCIAL_DATA				= "SocialData";
	/** 문자 보기 or 이미지 보기 or 멀티미디어 보기를 넘길 인텐트의 String*/
	String INTENT_SHARE_VIEW_MODE				= "ViewMode";
}

package com.torvato.lib.common;

/**
 * Common 에서 사용하는 값들을 정의 한 
 *
 */
public class IntentCon {
	/**
	 * 설정화면 Intent Key
	 */
	public static final String SET_CREATE_INIT = "setting.create.option";				//CreateInit
	/**
	 * The sender and the receiver must use the same key constant.
	 */
	public static final String SET_CREATE_CONTENTS = "setting.contents.create.option";	//ContentCreate
	
}

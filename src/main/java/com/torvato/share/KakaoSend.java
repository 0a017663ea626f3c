/*
 * Screen that lets the user add a message to shared text received by intent and hand both to
 * KakaoLink, whose intent is launched from onClick. onCreate fills mShareData from the
 * "SocialData" extra before setUI shows it, and setEvent runs after setUI because it wires the
 * buttons that setUI looks up. Every button path ends by finishing the activity, except an
 * oversize send, which shows a toast and keeps the screen open.
 */
package com.torvato.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvato.lib.R;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.ui.MDActivity;

import java.io.UnsupportedEncodingException;

public class KakaoSend extends MDActivity implements View.OnClickListener {

	private TextView mTitleView;
	
	private ImageButton mBtn_SendOk;
	private ImageButton mBtn_SendCancel;
	private ImageButton mBtnTopBack;
	private TextView mTxtView_filepath;
	private EditText mTxtView_social_message;
	
	private String mShareData;
	private Intent intent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.social_share);
        
        getIntentData();
    
        setUI();
        
        setEvent();	
        
	}
	
	@Override
	protected void onPause() {
		//메세지 입력창 자판 내리기
		InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
		// The string "input_method" is the value of Context.INPUT_METHOD_SERVICE; the soft
		// keyboard is closed here so it does not stay up once this activity leaves the foreground.
		imm.hideSoftInputFromWindow(mTxtView_social_message.getWindowToken(), 0);
		
		super.onPause();
	}
	
	private void getIntentData(){
		
		intent = getIntent();
		// Null when the extra is absent; setUI then leaves the path view untouched.
		mShareData = intent.getStringExtra("SocialData");
	}
	
	/**
     * UI를 본 객체에서 사용하는 레이아웃으로 부터 가져와 설정하는 메소드
     */
	@Override
	protected void setUI() {
		mTitleView = (TextView)findViewById(R.id.top_title_view);
	 	mTitleView.setText(R.string.main_kakao);

	 	mBtn_SendOk = (ImageButton)findViewById(R.id.btn_send_ok);
		mBtn_SendCancel =  (ImageButton)findViewById(R.id.btn_send_cancel);
		mTxtView_filepath = (TextView)findViewById(R.id.txtView_filepath);
		mTxtView_social_message = (EditText)findViewById(R.id.social_message);
		mTxtView_social_message.requestFocus();
		mTxtView_social_message.setImeOptions(EditorInfo.IME_ACTION_NONE);
		
	 	mBtnTopBack = (ImageButton) findViewById(R.id.top_btn_back);
	 	ImageButton mBtnSearch = (ImageButton) findViewById(R.id.top_btn_search);
	 	mBtnSearch.setVisibility(View.GONE);
	 	
	 	if(!StringUtil.isTrimEmpty(mShareData))
	 		mTxtView_filepath.setText(mShareData);
	}

	/**
     * 인테페이스등 이벤트 받는 객체를 설정하는 메소드
     */
	@Override
	protected void setEvent() {
		mBtn_SendOk.setOnClickListener(this);
    	mBtn_SendCancel.setOnClickListener(this);
    	mBtnTopBack.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(R.id.btn_send_ok == id) {

			// Rejects the send when the share data and the typed message together exceed 65536
			// bytes as StringUtil.getByteSize counts them, e.g. 60000 + 6000 = 66000 fails, while
			// 60000 + 5536 passes exactly at the limit.
			if(StringUtil.getByteSize(mShareData) + StringUtil.getByteSize(mTxtView_social_message.getText().toString()) > 65536) {//This limitation is for text message. container size limit 65536byte
				application.ToastShow(getApplicationContext(), R.string.kakao_limit_text, 1);
				return;
			}

			KakaoLink kakaoLink = null;
			try {
				String appPackageId = "com.torvato.ui.photo";
				String appVersion = "1.0";
				String mKakaoMessage = mTxtView_social_message.getText().toString();
					
					// If the encoding is rejected the exception is only printed, kakaoLink stays
					// null, and the activity still finishes without launching anything.
					kakaoLink = new KakaoLink(getApplicationContext(), mShareData, appPackageId, appVersion, mKakaoMessage, "UTF-8");
					
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if(kakaoLink!=null) {
				if(kakaoLink.isAvailable())
					startActivity(kakaoLink.getIntent());
			}
			// Finishes whether or not the link was available or launched.
			finish();
			
		}else if(R.id.btn_send_cancel == id) {
			finish();
		}else if(R.id.top_btn_back == id) {
			finish();
		}

		
	}

}

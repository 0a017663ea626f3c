/*
 * Formats and compares dot-separated dates such as "2024.03.07" and turns seconds into an
 * hours:minutes:seconds text. Date parts are split on dots and parsed as ints, so a non-numeric
 * part throws NumberFormatException.
 */
package com.torvato.ui.homemonitor;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class HomeMonitorUtil {
	/**
	 * Captured once in the constructor, so firstDayOfYear and currentDayOfYear report the
	 * construction date, not the call date.
	 */
	private Calendar mCalendar=null;

	public HomeMonitorUtil(){
		mCalendar = Calendar.getInstance();
	}

	public String[]  dateFormat(String date){
		String[] dateValue = date.split("\\.");
		return dateValue;
	}

	public int[] dateFormatToInt(String date){
		String[] dateValue = date.split("\\.");
		int[] dateValueInt = new int[dateValue.length];

		for(int i=0; i < dateValue.length;i++){
			dateValueInt[i] = Integer.parseInt(dateValue[i]);
		}

		return dateValueInt;
	}

	/**년도의 첫날을 계산.**/
	public String firstDayOfYear(){

		int mYear    = mCalendar.get(Calendar.YEAR);

		String currentYear = String.valueOf(mYear);

		return currentYear+".01.01";
	}

	/**
	 *년, 월, 일의 현재 시간 값을 구한다.
	 */
	public String currentDayOfYear(){

		int mYear    = mCalendar.get(Calendar.YEAR);							// 년
        int mMonth   = mCalendar.get(Calendar.MONTH);							// 월
        int mDay     = mCalendar.get(Calendar.DAY_OF_MONTH);					// 일

        String currentYear  = String.valueOf(mYear);
        // Calendar months count from 0, hence the +1.
        String currentMonth = dateFormatMM(mMonth+1);
        String currentDay   = dateFormatMM(mDay);

        String dayValue     = currentYear+"."+currentMonth+"."+currentDay;

		return dayValue;

	}

	/**날짜값을  "10"  or "0x"로 변환**/
	public String dateFormatMM(int value){
		// Pads only single-digit values, e.g. 7 gives "07" and 12 stays "12".
		String result = String.valueOf(value);
		if(result.length()  == 1){
			result = "0"+result;
		}
		return result;
	}

	/**
	 *년월일의 문자열을 매칭 시킨다.
	 */
	public String  dateFormatYYYYMMDD(String year,String month,String day){
		String result = year+"."+month+"."+day;
		return result;
	}

	/**
	 *년월일의 문자열을 매칭 시킨다.
	 */
	public String dateFormatIntYYYYMMDD(int _year,int _month,int _day){
		// The year goes through the same padding, so 2024 stays "2024".
		String year  = dateFormatMM(_year);
		String month = dateFormatMM(_month);
		String day   = dateFormatMM(_day);

		String result = year+"."+month+"."+day;
		return result;
	}

	/** 날짜의 요일값 구하는 메소드.**/
	public String dateDayOfWeek(String year,String month,String day){

		String[] dayOfWeek = {"일","월","화","수","목","금","토"};

		int yy = Integer.parseInt(year);
		int mm = Integer.parseInt(month);
		int dd = Integer.parseInt(day);

		Calendar c = new GregorianCalendar();
		c.set(yy,mm-1,dd);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes the
		// array.
		return dayOfWeek[c.get(Calendar.DAY_OF_WEEK)-1];
	}

	public  String dateDayOfWeek(int year,int month,int day){

		String[] dayOfWeek = {"일","월","화","수","목","금","토"};

		Calendar c = new GregorianCalendar();
		c.set(year,month-1,day);

		return dayOfWeek[c.get(Calendar.DAY_OF_WEEK)-1];
	}

	public String dateDayOfWeek(String date){
		String result = null;

		int[] dateInt = dateFormatToInt(date);
		// The date needs at least three parts; fewer throws ArrayIndexOutOfBoundsException.
		result = dateDayOfWeek(dateInt[0],dateInt[1],dateInt[2]);

		return result;
	}

	public boolean compare(String first,String second){

		int[] firstInt  = dateFormatToInt(first);
		int[] secondInt = dateFormatToInt(second);

		// Example: "2023.05.20" against "2023.06.10" fails the first test since 20 > 10, then
		// passes the second since years match and 5 < 6, returning true.
		if((firstInt[0] <= secondInt[0]) && (firstInt[1] <= secondInt[1]) && (firstInt[2] <= secondInt[2])){
			return true;
		}
		else{
			if((firstInt[0] < secondInt[0]) || (firstInt[0] == secondInt[0] && firstInt[1] < secondInt[1] )){
				return true;
			}else{
				return false;
			}
		}

	}

	/**초를 00:00:00 으로 변환시키는 메소드*/
	public String secondToTimeView(int second){
		int seconds = second;

		int minutes = 0;
		int hours   = 0;

		// Example: 3725 gives 62 minutes and 1 hour, then 5 seconds and 2 minutes, so "01:02:05";
		// hours are not wrapped.
		minutes = ((seconds / 60));
		hours   = ((minutes / 60));

		seconds = (seconds % 60);
        minutes = (minutes % 60);

        String formatedTime = dateFormatMM(hours)+":"+dateFormatMM(minutes)+":"+dateFormatMM(seconds);
		return formatedTime;
	}


}

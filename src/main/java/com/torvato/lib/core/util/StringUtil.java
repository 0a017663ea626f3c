/*
 * Static helpers for Android screens: null and blank checks with fallbacks, equality checks that
 * reject null, byte-width counting and cutting where wide characters count as two, digest hashing
 * to hex, lenient number parsing with defaults, and turning raw durations, sizes and epoch seconds
 * into display text. Each method is stateless and stands alone; only subStringUseByte,
 * convertLongStrUseEllipsis, crypto, bytes2StringTrim and utcTime2FormattedDate call other helpers
 * here. Duration text takes its unit suffixes from string resources, so those methods need a
 * Context.
 */
package com.torvato.lib.core.util;

import android.content.Context;
import android.text.Editable;

import com.torvato.lib.R;
import com.torvato.lib.xml.XMLProtocol;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public final class StringUtil {
	public static boolean isNull(CharSequence str) {
		return (str == null);
	}

	public static boolean isEmpty(CharSequence str) {
		return isNull(str) || (str.length() <= 0);
	}

	public static boolean isTrimEmpty(String str) {
		return isNull(str) || (str.trim().length() <= 0);
	}

	/**
	 * Counts Character.OTHER_LETTER (for example Hangul syllables and CJK ideographs) as two and
	 * everything else as one, so "a가" gives 3; a null str throws NullPointerException.
	 */
	public static int getByteSize(String str) {
		int nCount = 0;
		int nStr = str.length();

		for (int i=0; i<nStr; i++){
			if(Character.getType(str.charAt(i)) == Character.OTHER_LETTER){
				nCount = nCount + 2;
			}else{
				nCount++;
			}
		}
		return nCount;
	}
	
	/**
	 * Unlike getByteSize, any char above 127 counts as two, so "é" gives 2 here but 1 there.
	 */
	public static int getTextByte(String text) {
		int nCount = 0;
		int nStr = text.length();
		
		for (int i=0; i<nStr; i++){
			if(text.charAt(i) > 127){
				nCount += 2;
			}else{
				nCount++;
			}
		}
		return nCount;
	}

	/**
	 * Same counting as getByteSize except that '+' adds nothing, so "1+가" gives 3.
	 */
	public static int getByteSizeExceptPlus(String str) {
		int nCount = 0;
		int nStr = str.length();
		for (int i = 0; i < nStr; i++) {
			if (Character.getType(str.charAt(i)) == Character.OTHER_LETTER) {
				nCount = nCount + 2;
			} else if(str.charAt(i) == '+'){
			}else {
				nCount++;
			}
		}
		return nCount;
	}

	/**
	 * Uses the same above-127 rule as getTextByte. Example: "ab가나" from 0 with byteSize 3 takes a
	 * (1) and b (2); 가 would reach 4, so it stops and returns "ab". A start at or past the end, or
	 * byteSize of 0 or less, returns "".
	 */
	public static String subStringUseByte(String str, int startIndex, int byteSize) {
		String strData = str;
		if (strData == null)
			return "";

		StringBuffer resultStr = new StringBuffer();
		char spell;
		int byteCounter = 0;
		int totalSize = strData.length();

		while (byteCounter < byteSize) {
			if (startIndex >= totalSize) {
				return resultStr.toString();
			}

			spell = strData.charAt(startIndex);
			if (spell > 127) {
				byteCounter += 2;
				if (byteCounter > byteSize) {
					break;
				}
			} else {
				byteCounter++;
			}

			resultStr.append(spell);
			startIndex++;
		}
		return resultStr.toString();
	}

	/**
	 * Takes byteMaxSize - 3 bytes so the three one-byte dots fit in the limit; the dots are
	 * appended even when str already fits, and a null str gives "...".
	 */
	public static String convertLongStrUseEllipsis(String str, int byteMaxSize) {
		return new StringBuilder(subStringUseByte(str, 0, byteMaxSize - 3)).append("...").toString();
	}

	/**
	 * Looks only for the space character, not tabs or other whitespace; null throws.
	 */
	public static boolean isExistBlank(String str) {
		for (char c : str.toCharArray()) {
			if (c == ' ')
				return true;
		}
		return false;
	}

	public static String nvl(String src, String string) {
		return (!isNull(src)) ? src : string;
	}

	public static String nvlTrim(String src, String string) {
		return (!isTrimEmpty(src)) ? src : string;
	}

	/**
	 * Falls back on null or whitespace-only src; isTrim only decides whether a kept src is
	 * returned trimmed.
	 */
	public static String nvlTrim(String src, String string, boolean isTrim) {
		return (!isTrimEmpty(src)) ? (isTrim) ? src.trim() : src : string;
	}

	public static boolean equalData(String src, String dest) {
		if (src == null) {
			throw new NullPointerException();
		}
		if (dest == null) {
			throw new NullPointerException();
		}
		return src.equals(dest);
	}

	public static boolean equalIgnoreCaseData(String src, String dest) {
		if (src == null) {
			throw new NullPointerException();
		}
		if (dest == null) {
			throw new NullPointerException();
		}
		return src.equalsIgnoreCase(dest);
	}

	/**
	 * True only when src equals every param, so an empty param list gives true because both counts
	 * are 0.
	 */
	public static boolean equalData(String src, String... param) {
		if (src == null) {
			throw new NullPointerException();
		}

		if (param == null) {
			throw new NullPointerException();
		}

		int size = param.length;
		int checkSize = 0;
		for (String arg : param) {
			if (arg == null) {
				throw new NullPointerException();
			}

			if (src.equals(arg))
				checkSize++;
		}

		return (checkSize == size) ? true : false;
	}

	/**
	 * Returns true at the first match; with no match checkSize stays 0, so the result is true only
	 * for an empty list.
	 */
	public static boolean equalOneData(String src, String... params) {
		if (src == null) {
			throw new NullPointerException();
		}

		if (params == null) {
			throw new NullPointerException();
		}

		int size = params.length;
		int checkSize = 0;
		for (String arg : params) {
			if (arg == null) {
				throw new NullPointerException();
			}

			if (src.equals(arg)) {
				return true;
			}
		}

		return (checkSize == size) ? true : false;
	}

	/**
	 * Any matching prefix gives true; an empty list gives false, and a null array throws when the
	 * loop starts.
	 */
	public static boolean startsWithData(String src, String... param) {
		boolean result = false;
		if (src == null) {
			throw new NullPointerException();
		}

		for (String arg : param) {
			if (arg == null) {
				throw new NullPointerException();
			}

			if (src.startsWith(arg)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * A match with the TEXT entry, ignoring case, returns input unhashed. Any other name goes to
	 * MessageDigest, and an unknown name leaves as an Exception wrapping the lookup error.
	 */
	public static String crypto(String algorithm, String input) throws Exception {
		if (equalIgnoreCaseData(algorithm, XMLProtocol.PasswordMethodEnum.TEXT.getResult()))
			return input;

		MessageDigest mMessageDigest;
		try {
			mMessageDigest = MessageDigest.getInstance(algorithm);
		} catch (Exception e) {
			throw new Exception(e);
		}

		// Only for the MD5 entry a newline is appended, so its hash covers input plus "\n".
		if (equalIgnoreCaseData(algorithm, XMLProtocol.PasswordMethodEnum.MD5.getResult()))
			input += "\n";

		mMessageDigest.update(input.getBytes("UTF-8"));
		byte[] mdbytes = mMessageDigest.digest();
		
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<mdbytes.length; i++) {
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so byte
			// 0x0a becomes "10a" and then "0a": two lowercase digits per byte.
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		String hash = sb.toString();
		return hash;
	}

	/** Editable -> String 으로 변환 */
	public static String getEditText2Str(Editable e) {
		return (e == null) ? "" : e.toString().trim();
	}

	/**
	 * Null, non-numeric and out-of-range values (such as "40000") all give defaultValue.
	 */
	public static short parseShort(String value, short defaultValue) {
		short parsed = defaultValue;
		if (value != null) {
			try {
				parsed = Short.parseShort(value);
			} catch (NumberFormatException e) {
				parsed = defaultValue;
			}
		}
		return parsed;
	}

	public static int parseInteger(String value) {
		return parseInteger(value, 0);
	}

	public static int parseInteger(String value, int defaultValue) {
		int parsed = defaultValue;
		if (value != null) {
			try {
				parsed = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				parsed = defaultValue;
			}
		}
		return parsed;
	}
	
	/**
	 * Blank input and failed parses give 0. Whitespace is checked only by trimming, not removed,
	 * so " 1f" with radix 16 fails and gives 0.
	 */
	public static int parseRadixInteger(String str, int radix) {
		int result = 0;
		if (!isTrimEmpty(str)) {
			try {
				result = Integer.parseInt(str, radix);
			} catch (NumberFormatException ex) {
			}
		}
		return result;
	}

	public static double parseDouble(String value, double defaultValue) {
		double parsed = defaultValue;

		if (value != null) {
			try {
				parsed = Double.parseDouble(value);
			} catch (NumberFormatException e) {
				parsed = defaultValue;
			}
		}
		return parsed;
	}

	/**
	 * 바이트 배열을 String으로 변환한다.
	 */
	public static String bytes2String(byte[] value) {
		String returnVal = null;
		if (value != null) {
			// Decodes with the platform default charset.
			returnVal = new String(value);
		}
		return returnVal;
	}

	/**
	 * 바이트 배열의 문자열 앞뒤 공백을 제거 후 String으로 변환한다.
	 */
	public static String bytes2StringTrim(byte[] value) {
		String returnVal = bytes2String(value);
		if (isNull(returnVal)) {
			return returnVal;
		} else {
			return returnVal.trim();
		}
	}

	/** 밀리세컨드 to 시분초 */
	public static String ms2FormattedString(Context context, String value) {
		int returnInt = 0;
		String returnVal = null;
		int tempInt;
		if (value.length() != 0) {
			tempInt = Integer.valueOf(value);
			if (tempInt > 0) {
				tempInt = tempInt / 1000;

				returnInt = tempInt / 3600;
				if (returnInt > 0) {
					returnVal = String.valueOf(returnInt) + context.getString(R.string.datetime_hour);
				}

				returnInt = (tempInt % 3600) / 60;
				if (returnInt > 0) {
					if (returnVal == null) {
						returnVal = String.valueOf(returnInt) + context.getString(R.string.datetime_minute);
					} else {
						returnVal += String.valueOf(returnInt) + context.getString(R.string.datetime_minute);
					}
				}

				returnInt = tempInt % 60;
				if (returnInt > 0) {
					if (returnVal == null) {
						returnVal = String.valueOf(returnInt) + context.getString(R.string.datetime_second);
					} else {
						returnVal += String.valueOf(returnInt) + context.getString(R.string.datetime_second);
					}
				}
			}
		}
		return returnVal;
	}

	/**
	 * 시분초가 표시된 문자열 형태로 변환한다.
	 */
	public static String changetime2FormattedString(Context mContext, String value) {
		String returnVal = null;

		int len = value.length();
		if (len == 0) {
		} else {
			if ('0' != value.charAt(0)) {
				returnVal = value.charAt(0) + mContext.getString(R.string.datetime_hour);
			}

			// Shorter than four chars: only the hour part, or "" when it was zero.
			if (4 > len) {
				if (returnVal == null) {
					returnVal = "";
				} else {
					// do nothing
				}
			} else {
				if ('0' != value.charAt(2) || '0' != value.charAt(3)) {
					if (returnVal == null) {
						if ('0' != value.charAt(2) || '0' != value.charAt(3)) {
							if ('0' == value.charAt(2)) {
								returnVal = value.charAt(3) + mContext.getString(R.string.datetime_minute);
							} else {
								returnVal = value.charAt(2) + "" + value.charAt(3) + mContext.getString(R.string.datetime_minute);
							}

						}
					} else {
						if ('0' == value.charAt(2) && '0' == value.charAt(3)) {
							// do nothing
						} else {
							if ('0' == value.charAt(2)) {
								returnVal += value.charAt(3) + mContext.getString(R.string.datetime_minute);
							} else {
								returnVal += value.charAt(2) + "" + value.charAt(3) + mContext.getString(R.string.datetime_minute);
							}
						}
					}
				}

				// With 4 to 6 chars, seconds are never read. With 7 or more, an all-zero input
				// such as "0:00:00" leaves null, not "".
				if (7 > len) {
					if (returnVal == null) {
						returnVal = "";
					} else {
						// do nothing
					}
				} else if (3 > len) {
					if (returnVal == null) {
						returnVal = "";
					}
				} else {
					if (returnVal == null) {
						if ('0' != value.charAt(5) || '0' != value.charAt(6)) {
							if ('0' == value.charAt(5)) {
								returnVal = value.charAt(6) + mContext.getString(R.string.datetime_second);
							} else {
								returnVal = value.charAt(5) + "" + value.charAt(6) + mContext.getString(R.string.datetime_second);
							}
						}
					} else {
						if ('0' == value.charAt(5) && '0' == value.charAt(6)) {
							// do nothing
						} else {
							if ('0' == value.charAt(5)) {
								returnVal += value.charAt(6) + mContext.getString(R.string.datetime_second);
							} else {
								returnVal += value.charAt(5) + "" + value.charAt(6) + mContext.getString(R.string.datetime_second);
							}
						}
					}
				}
			}
		}
		return returnVal;
	}

	/**
	 * 파일사이즈를 단위가 붙은 형태로 변환한다.
	 */
	public static String changeSize2FormattedSize(String value) {
		String returnVal = null;
		double tempSize = 0;
		if (value.length() != 0) {
			tempSize = Double.valueOf(value);
			if (tempSize > 0) {
				tempSize = tempSize / 1024;
				if (tempSize > 1024) {
					tempSize = tempSize / 1024;
					returnVal = String.valueOf(String.format("%.2f", tempSize)) + " MB";
				} else {
					returnVal = String.valueOf(String.format("%.2f", tempSize)) + " KB";
				}
			}
		}
		return returnVal;
	}

	/**
	 * Value is already in KB, and nothing checks for positive, so "0" gives "0.00 KB"; empty input
	 * gives null.
	 */
	public static String changeLocalSize2Formatted(String value) {
		String returnVal = null;
		double tempSize = 0;
		if (value.length() == 0) {
		} else {
			tempSize = Double.valueOf(value);

			if (tempSize > 1024) {
				returnVal = String.valueOf(String.format("%.2f", tempSize / 1024)) + " MB";
			} else {
				returnVal = String.valueOf(String.format("%.2f", tempSize)) + " KB";
			}
		}
		return returnVal;
	}

	/**
	 * UTC 형식의 시간 형식을 날짜 형식으로 변환한다.
	 */
	public static String utcTime2FormattedDate(String value) {
		if (null == value) {
			return "";
		}

		if (value.length() == 0) {
			return "";
		}

		String returnStr = "";
		// Value is epoch seconds; fractions are cut, so "90.7" becomes 90. Unparsable text becomes
		// 0, which formats as the epoch start in the device time zone.
		long timestamp = (long) parseDouble(value, 0d);
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		// Multiplied by 1000 because Calendar takes milliseconds.
		cal.setTimeInMillis(timestamp * 1000);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		returnStr = simpleDateFormat.format(cal.getTime());

		return returnStr;
	}
}

/*
 * Picks an image URL for a browse item: for the MUSIC menu type the item's icon is used, and when
 * that is blank the item's resources are scanned, preferring the first large-icon protocol entry
 * and falling back to the last thumbnail one.
 */
package com.torvato.lib.xml;

import com.torvato.lib.common.EnumClass;
import com.torvato.lib.core.util.StringUtil;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.lib.xml.vo.ResourceData;

import java.util.Iterator;

public class ThumbnailImageUrlHelper {

	public String getImageUrl(EnumClass.MenuType eMenuType, BrowserData data ) {
		String url = null;

		switch( eMenuType ) {
		case MUSIC:
			url = data.upnpIcon;
			break;
		default:
			break;
		}

		if( StringUtil.isTrimEmpty(url) ) {
			if( data.res != null && data.res.size() > 0 ) {
				Iterator<ResourceData> iter = data.res.iterator();
				String checkType = XMLProtocol.AttrProtocolInfo.LRG_ICON.getType();
				String check2Type = XMLProtocol.AttrProtocolInfo.THUMBNAIL.getType();

				String check2TypeValue = null;

				while( iter.hasNext() ) {
					ResourceData resData = iter.next();

					if( StringUtil.isTrimEmpty(resData.protocolInfo) )
						continue;

					if( resData.protocolInfo.startsWith(checkType)) {
						url = resData.importUri;
						break;
					} else if( resData.protocolInfo.startsWith( check2Type) ) {
						// Each thumbnail match overwrites the previous one, so the last one seen
						// wins, but a large-icon entry found later still takes priority because it
						// sets url and stops the loop.
						check2TypeValue = resData.importUri;
					}

				} // while

				if( StringUtil.isTrimEmpty(url) && !StringUtil.isTrimEmpty(check2TypeValue) ) {
					url = check2TypeValue;
				}

			}
		} // if

		return url;
	}
}

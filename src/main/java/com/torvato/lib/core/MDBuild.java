/*
 * Exposes static build information: app version strings in a nested class, the OS name and version
 * read from Java system properties, and the device model from Android's Build.
 */
package com.torvato.lib.core;

import android.os.Build;

public class MDBuild
{
    /**
     * Returns null when the property is not defined.
     */
    private static String getString(String property){
    	return System.getProperty(property);
    }

    public static class VERSION{
    	public static String APP_VERSION = "1.0.0";
        public static String COMPANY = "Example Vendor(www.vendor.example)";
        public static String PRODUCT_NAME = "Example MyData";
        public static String BUILDER_DATE = "bulid date : 2011-03-31";
    }
	
    public static final String OS_NAME = getString("os.name");
    public static final String OS_VERSION = getString("os.version");
    public static final String DEVICE_MODEL = Build.MODEL;  
        
    
}

/*
 * Extends Parcelable with int constants for writing booleans as 1 or 0.
 */
package com.torvato.lib.core;

import android.os.Parcelable;

public interface IParcelable extends Parcelable{
	public static final int TRUE = 1;
    public static final int FALSE = 0;
}

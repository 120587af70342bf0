/*
 * Holds the app's C2D_MESSAGE permission name as a referable string constant.
 */
package com.galnetra.haikyudm;

public final class Manifest 
{
	public static final class permission
	{
		public static final java.lang.String C2D_MESSAGE = "com.galnetra.haikyudm.permission.C2D_MESSAGE";
	}
}

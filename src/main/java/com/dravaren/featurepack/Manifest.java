/*
 * Exposes the C2D_MESSAGE permission name as a public string constant.
 */
package com.dravaren.featurepack;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE = "com.dravaren.eventide3.gp.free.permission.C2D_MESSAGE";
	}
}

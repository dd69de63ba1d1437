// Stands in for the Luomi ad SDK's ad types com.brarefen.hx.ad.ADType.
package com.brarefen.hx.ad;

public class ADType {
	public static final int FULL_SCREEN = 1;
	public static final int MESSAGE_BIG_IMG = 2;
}

package com.galrobex.app;

public class Constant {
	/** The manifest's versionName */
	public static final String APPVERSION = "1.1";
	/** 渠道 */
	public static final String CHANNEL = "official";
}

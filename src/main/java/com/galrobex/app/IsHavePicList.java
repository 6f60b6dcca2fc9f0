/*
 * Callback that ShaiListAdapter uses to report how many pictures a loaded list holds.
 */
package com.galrobex.app;

/**
 * 晒图列表加载后报告图片数量
 */
public interface IsHavePicList {
	void ifTextShaiShai(int piclistnum);
}

package com.galrobex.app.net;

import com.galrobex.app.bean.BaseObject;

/**
 * 服务器应答：code 为 0 时 onSuccess，其他 code 时 onError，没有应答时 onFail。都在主线程回调。
 */
public interface ResponseXListener<T extends BaseObject> {
	void onSuccess(T t);

	void onError(T t);

	void onFail(T t);
}

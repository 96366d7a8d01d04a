/*
 * Keeps the last constructed instance for get(), which returns null until one is built; JsonPar
 * starts a request body with its act= field.
 */
package com.pelvevo.sdk;

import android.content.Context;

//SDK请求参数，由界面创建一次
public class JavaScript {

	private static JavaScript instance;

	public JavaScript(Context context) {
		instance = this;
	}

	public static JavaScript get() {
		return instance;
	}

	// 请求开头的表单字段，调用方在后面追加 &...
	public String JsonPar(String action) {
		return "act=" + action;
	}
}

/*
 * Maps each runtime permission the app needs, in insertion order, to its prompt name; both storage
 * permissions share one name.
 */
package com.mellerel.superutil;

import java.util.LinkedHashMap;
import java.util.Map;

public class Constant {

	/**app所需的运行时权限，及其在授权提示框里显示的名称*/
	public static final Map<String, String> NEED_PERMISSIONS = new LinkedHashMap<String, String>();
	static {
		NEED_PERMISSIONS.put("android.permission.READ_EXTERNAL_STORAGE", "存储");
		NEED_PERMISSIONS.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储");
	}
}

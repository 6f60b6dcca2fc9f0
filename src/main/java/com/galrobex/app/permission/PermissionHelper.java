/*
 * Builder created with with(activity), then given a request code and a list of permissions.
 * request() collects the permissions not yet granted, then either calls the activity's matching
 * annotated method at once or asks the system. The activity must pass its permission result on to
 * requestPermissionsResult, which checks the grants again and dispatches.
 */
package com.galrobex.app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限：已有权限时直接调用 @PermissionSucceed 方法，否则向系统申请，
 * 结果由 requestPermissionsResult 分发到 @PermissionSucceed 或 @PermissionFail 方法。
 */
public class PermissionHelper {
	private Activity mActivity;
	private int mRequestCode;
	/**
	 * Empty by default, so request() with no permissions finds none denied and calls the success
	 * method straight away.
	 */
	private String[] mPermissions = new String[0];

	private PermissionHelper(Activity activity) {
		mActivity = activity;
	}

	public static PermissionHelper with(Activity activity) {
		return new PermissionHelper(activity);
	}

	public PermissionHelper requestCode(int requestCode) {
		mRequestCode = requestCode;
		return this;
	}

	public PermissionHelper requestPermission(String... permissions) {
		mPermissions = permissions;
		return this;
	}

	public void request() {
		List<String> denied = deniedPermissions(mActivity, mPermissions);
		if (denied.isEmpty()) {
			// Runs synchronously inside request(), before it returns.
			invoke(mActivity, PermissionSucceed.class, mRequestCode);
		} else {
			// requestPermissions exists only from API 23 on. Below that, deniedPermissions returns
			// an empty list, so this branch is never reached there.
			mActivity.requestPermissions(denied.toArray(new String[denied.size()]), mRequestCode);
		}
	}

	/**
	 * Called from onRequestPermissionsResult with the permissions that were asked for.
	 */
	public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions) {
		// Checks the actual grant state again instead of reading a result array. If any permission
		// is still denied, the fail method runs.
		if (deniedPermissions(activity, permissions).isEmpty()) {
			invoke(activity, PermissionSucceed.class, requestCode);
		} else {
			invoke(activity, PermissionFail.class, requestCode);
		}
	}

	private static List<String> deniedPermissions(Activity activity, String[] permissions) {
		List<String> denied = new ArrayList<String>();
		// Before Android 6 permissions are granted at install time, so nothing counts as denied.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return denied;
		}
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied;
	}

	private static void invoke(Activity activity, Class<? extends Annotation> type, int requestCode) {
		// getDeclaredMethods sees only methods declared in the activity's own class, not inherited
		// ones. It does include private methods, which setAccessible opens below.
		for (Method method : activity.getClass().getDeclaredMethods()) {
			Annotation annotation = method.getAnnotation(type);
			// -1 remains for methods without the annotation. The annotation != null check below
			// keeps them from matching a request code of -1.
			int code = -1;
			if (annotation instanceof PermissionSucceed) {
				code = ((PermissionSucceed) annotation).requestCode();
			} else if (annotation instanceof PermissionFail) {
				code = ((PermissionFail) annotation).requestCode();
			}
			if (annotation != null && code == requestCode) {
				try {
					method.setAccessible(true);
					// The method is invoked with no arguments, so annotated methods must take no
					// parameters.
					method.invoke(activity);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unwraps the annotated method's own exception and rethrows it as unchecked.
					throw new RuntimeException(e.getCause());
				}
				// Only the first matching method runs. getDeclaredMethods returns methods in no
				// fixed order, so two methods for one code give no reliable choice.
				return;
			}
		}
	}
}

/*
 * Shows a numbered series of full-screen splash images, each faded in and out, then checks runtime
 * permissions and starts the activity for ACTION_SUPER_SDK_MAIN in this app's package. onCreate
 * gathers the drawable ids for the current orientation and the permissions to check, and onResume
 * starts the sequence only after the "privacy_type" flag in the "user" preferences is true. The
 * flags splashStop, permissionsReady, checkedPermissions and uiVisible link the stages: the last
 * splash image, or an empty image list, leads to checkPermissions, which runs once and only while
 * the activity is visible. Full grants lead to onSplashEnd, and any denial leads to a dialog that
 * either exits or opens the system settings page.
 */
package com.mellerel.application;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import com.mellerel.superutil.Constant;
import com.mellerel.superutil.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SSplashActivity extends Activity{

	/**
	 * The intent is limited to this app's package, so only an activity in this app that declares
	 * this action can receive it.
	 */
	private final static String ACTION_SUPER_SDK_MAIN = "com.super.sdk.MAIN";
	
	public ImageView imageView;
	
	/**
	 * Index into splashResIds of the image now showing; reaching size() ends the splash.
	 */
	public int splashIndex = 0;
	
	public SharedPreferences preferences;
	
	/**用于申请运行时权限的请求码*/
    private static final int REQUEST_CODE_PERMISSIONS = 0x6E;
	
	/**app所需的运行时权限*/
    private List<String> needPermissions;
    /**未被用户授予的运行时权限*/
    private List<String> ungrantedPermissions = new ArrayList<String>();
    
	/**activity是否可见*/
    private boolean uiVisible;
    /**是否已经检查权限了*/
    private boolean checkedPermissions;
    /**是否可以开启下一个界面*/
    public boolean permissionsReady;
    /**开屏界面是否已经结束了*/
    public boolean splashStop;
    
    /**是否是第一次显示开屏*/
    public boolean firstResume = true;
    
    /**
     * Drawable ids in index order (prefix + 0, 1, ...). The list is empty when no prefix + 0
     * drawable exists, and onResume then goes straight to permissions.
     */
    public List<Integer> splashResIds = new ArrayList<Integer>();
    
    private boolean privacy_type = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	// On API 23 and up, only permissions that are both declared in the manifest and keys
        	// of Constant.NEED_PERMISSIONS are checked; older versions keep the list empty.
        	needPermissions = getNeedPermissions();
        } else {
        	needPermissions = new ArrayList<String>();
        }
        //初始化开屏图
        String resPrefix = ScreenUtils.isVerticalScreen(this)?"super_splash_v_":"super_splash_h_";
        // The scan stops at the first missing index, so a gap cuts the series short: with _0, _1
        // and _3 present, only two images are shown.
        if (findDrawableId(resPrefix + 0) != 0) {
        	int resId = 0;
        	int count = 0;
        	while((resId = findDrawableId(resPrefix + count)) != 0) {
        		splashResIds.add(resId);
        		count++;
        	}
        }
        
        imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Stays hidden until showSplash sets a drawable and starts the fade.
        imageView.setVisibility(View.INVISIBLE);
        imageView.setBackgroundColor(getBackgroundColor());
        setContentView(imageView);
    }
	
	/**获取开屏背景颜色*/
	public int getBackgroundColor() {
		return Color.WHITE;
	}
	
	/**
	 * getIdentifier returns 0 when no drawable with this name exists in the package, and that 0
	 * ends the scan in onCreate.
	 */
	private int findDrawableId(String name) {
		Resources resources = getResources();
		return resources.getIdentifier(name, "drawable", getPackageName());
	}
	
	@Override
    public void onResume() {
        super.onResume();
        uiVisible = true;
        // Nothing happens until this flag is true; until then the activity stays on the hidden
        // view and Back is ignored.
        preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        if (preferences.getBoolean("privacy_type", false)) {
	        // firstResume makes the splash start at most once per instance.
	        if (firstResume) {
	        	firstResume = false;
	        	if (splashResIds.isEmpty()) {
	        		splashStop = true;
	        		checkPermissions();
	        	} else {
	        		showSplash();
	        	}
	        } else if (splashStop) {
	        	if (permissionsReady) {
	        		onSplashEnd();
	        	} else {
	        		checkPermissions();
	        	}
	        }
        }
    }
	
	/**
	 * Each image fades in over 0–500 ms and fades out over 1500–2000 ms, so three images take
	 * about 6 s. The listener advances the index and calls this method again; the call past the
	 * last image takes the else branch.
	 */
	public void showSplash() {
		if (splashIndex < splashResIds.size()) {
			imageView.setImageResource(splashResIds.get(splashIndex));
			
			AlphaAnimation alpIn = new AlphaAnimation(0, 1);
			alpIn.setInterpolator(new AccelerateInterpolator());
			alpIn.setDuration(500);
			
			AlphaAnimation alpOut = new AlphaAnimation(1, 0);
			alpOut.setInterpolator(new AccelerateInterpolator());
			alpOut.setStartOffset(1500);
			alpOut.setDuration(500);
			
			// false lets each child animation keep its own AccelerateInterpolator.
			AnimationSet animationSet = new AnimationSet(false);
			animationSet.addAnimation(alpIn);
			animationSet.addAnimation(alpOut);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					splashIndex++;
					imageView.setVisibility(View.INVISIBLE);
					showSplash();
				}
			});
			imageView.startAnimation(animationSet);
			imageView.setVisibility(View.VISIBLE);
		} else {
			splashStop = true;
			checkPermissions();
		}
	}
	
	/**获取app声明的运行时权限*/
    @SuppressLint("WrongConstant")
	private List<String> getRequestedPermissions() {
    	List<String> permissions = new ArrayList<String>();
    	try {
    		// requestedPermissions is null when the manifest declares none; a lookup failure also
    		// leaves the list empty.
    		String[] requested = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    		if (requested != null) {
    			permissions.addAll(Arrays.asList(requested));
    		}
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
        return permissions;
    }
    /**获取app需要的运行时权限*/
    private List<String> getNeedPermissions() {
    	List<String> permissions = new ArrayList<String>();
    	//获取声明了的权限
    	List<String> requestedPermissions = getRequestedPermissions();
    	// The result follows the key order of Constant.NEED_PERMISSIONS.
    	for (String permission : Constant.NEED_PERMISSIONS.keySet()) {
    		if (requestedPermissions.contains(permission)) {
    			permissions.add(permission);
			}
    	}
    	return permissions;
    }
    @Override
    public void onPause() {
        super.onPause();
        // While uiVisible is false, checkPermissions does nothing, so no request is raised from
        // the background; onResume retries it.
        uiVisible = false;
    }
    
    /**检查运行时权限*/
    @SuppressLint("NewApi")
	public void checkPermissions() {
    	// Runs at most once per instance because checkedPermissions is never cleared here; a later
    	// denial is handled by the dialog rather than by a new request.
    	if (uiVisible && !checkedPermissions) {
    		checkedPermissions = true;
    		ungrantedPermissions.clear();
    		for (String permission : needPermissions) {
    			if (isUngrantedPermission(permission)) {
    				ungrantedPermissions.add(permission);
    			}
    		}
    		if (ungrantedPermissions.isEmpty()) {
    			permissionsReady = true;
	            onSplashEnd();
    		} else {
    			String permissions[] = new String[ungrantedPermissions.size()];
    			permissions = ungrantedPermissions.toArray(permissions);
    			requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
    		}
    	}
    }
    /**判断该权限是否未被授予*/
    @SuppressLint("NewApi")
	private boolean isUngrantedPermission(String permission) {
        // A null permission throws instead of counting as ungranted. Below API 23, every
        // permission counts as granted.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	return checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
        } else {
        	return false;
        }
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Rebuilds the ungranted list from the results, where grantResults[i] belongs to
        // permissions[i]. A single denial shows the dialog.
        if (REQUEST_CODE_PERMISSIONS == requestCode) {
        	ungrantedPermissions.clear();
        	for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                	ungrantedPermissions.add(permissions[i]);
                }
            }
        	if (ungrantedPermissions.isEmpty()) {
        		permissionsReady = true;
	            onSplashEnd();
        	} else {
        		showPermissionsPromptDialog();
        	}
        }
    }
    
    /**
     * finish() removes the splash, so Back from the next screen does not return here.
     */
    public void onSplashEnd() {
    	splashStop = true;
    	Intent intent = new Intent(ACTION_SUPER_SDK_MAIN);
    	intent.setPackage(getPackageName());
    	startActivity(intent);
    	finish();
    }

	/**弹出授权提示框*/
    private void showPermissionsPromptDialog() {
		// The message holds the app name, the settings path, and one bullet per distinct
		// description. tmpList removes duplicates, so two denied permissions that map to the same
		// text produce one line.
		CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
    	StringBuilder message = new StringBuilder("【");
    	message.append(appName);
    	message.append("】需要获取以下权限，以正常使用。\n\n设置路径：设置->应用->");
    	message.append(appName);
    	message.append("->权限\n");
	     
    	List<String> tmpList = new ArrayList<String>();
    	for(String permission : ungrantedPermissions) {
    		String s = Constant.NEED_PERMISSIONS.get(permission);
    		if (!tmpList.contains(s)) {
    			tmpList.add(s);
    			message.append("\n").append(" \u00B7 ").append(s);
    		}
    	}
    	AlertDialog alertDialog = new AlertDialog.Builder(this)
    	.setTitle("权限")
    	.setMessage(message)
    	.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
    	.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gotoAppSettingsUI();
			}
		})
		.create();
    	// Touching outside the dialog does not dismiss it; the user must pick exit or settings.
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.show();
	}
    /**启动系统应用管理界面*/
    public void gotoAppSettingsUI() {
		// Opens this package's system details page and finishes, so this activity is not resumed
		// when the user comes back.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		startActivity(intent);
		finish();
    }
    
    /**
     * This empty override ignores Back for the whole splash, including while waiting on the
     * privacy flag.
     */
    @Override
    public void onBackPressed() {
    	//禁止按返回键退出
    }
}

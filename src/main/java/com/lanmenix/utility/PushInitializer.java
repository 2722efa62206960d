/*
 * Starts the push framework on each launch, choosing the channel from a saved platform code. With
 * no saved choice (0), XPush picks a channel through the callback and the picked code is then
 * saved, so later launches build that client directly. Saved codes map 1000 to JPush, 1002 to
 * Huawei and 1003 to Xiaomi.
 */
package com.lanmenix.utility;

import android.app.Application;

import com.xuexiang.xpush.XPush;
import com.xuexiang.xpush.core.IPushClient;
import com.xuexiang.xpush.core.IPushInitCallback;
import com.xuexiang.xpush.huawei.HuaweiPushClient;
import com.xuexiang.xpush.jpush.JPushClient;
import com.xuexiang.xpush.xiaomi.XiaoMiPushClient;

public final class PushInitializer {
    public static void init(Application application) {
	    // 根据保存的推送平台初始化推送框架
	    int pushPlatform = AppPrefs.getInstance().getPushPlatform();
	    if (pushPlatform == 0) {
		    // 初始化推送框架（自动选择推送通道）
		    XPush.init(application, new IPushInitCallback() {
			    @Override
			    public boolean onInitPush(int code, String message) {
				    // Answers true only for the channel that fits the ROM: emui with 1002 and
				    // HuaweiPush, miui with 1003 and MIPush, and any other ROM with 1000 and
				    // JPush.
				    String pushType = DeviceInfo.getInstance().getRomName();
				    if (pushType.equals("emui")) {
					    return code == 1002 && message.equals("HuaweiPush");
				    }
				    if (pushType.equals("miui")) {
					    return code == 1003 && message.equals("MIPush");
				    }
				    return code == 1000 && message.equals("JPush");
			    }
		    });
		    AppPrefs.getInstance().setPushPlatform(XPush.getPlatformCode());
	    } else {
		    IPushClient client;
		    switch (pushPlatform) {
			    case 1000:
				    client = new JPushClient();
				    break;
			    case 1002:
				    client = new HuaweiPushClient();
				    break;
			    case 1003:
				    client = new XiaoMiPushClient();
				    break;
			    // An unknown saved code leaves push uninitialized.
			    default:
				    return;
		    }
		    XPush.init(application, client);
	    }
    }
}

// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.jpush;

import com.xuexiang.xpush.core.IPushClient;

public class JPushClient implements IPushClient {
    @Override
    public int getPlatformCode() {
        return 1000;
    }

    @Override
    public String getPlatformName() {
        return "JPush";
    }
}

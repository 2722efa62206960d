// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.xiaomi;

import com.xuexiang.xpush.core.IPushClient;

public class XiaoMiPushClient implements IPushClient {
    @Override
    public int getPlatformCode() {
        return 1003;
    }

    @Override
    public String getPlatformName() {
        return "MIPush";
    }
}

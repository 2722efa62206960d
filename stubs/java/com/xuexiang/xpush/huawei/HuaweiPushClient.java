// Stand-in for the XPush push library (com.xuexiang.xpush), written for this app.
package com.xuexiang.xpush.huawei;

import com.xuexiang.xpush.core.IPushClient;

public class HuaweiPushClient implements IPushClient {
    @Override
    public int getPlatformCode() {
        return 1002;
    }

    @Override
    public String getPlatformName() {
        return "HuaweiPush";
    }
}

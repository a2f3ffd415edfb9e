package uni.UNIE4CB9CC.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * 微信回调处理类
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}

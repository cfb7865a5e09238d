/*
 * Receives the result Intent that WeChat sends back after a payment and has the SDK handler, built
 * with the app id last used by WechatPayPlugin, decode it. The activity finishes straight away,
 * and the error code of each pay response goes to WechatPayPlugin.onPayResult.
 */
package net.torrilix.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.torrilix.app.WechatPayPlugin;

/** 微信支付结果页：把结果交给 WechatPayPlugin。 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WXAPIFactory.createWXAPI(this, WechatPayPlugin.lastAppId()).handleIntent(getIntent(), this);
    finish();
  }

  @Override
  public void onReq(BaseReq req) {}

  @Override
  public void onResp(BaseResp resp) {
    // Responses of any other type are ignored, so only pay results settle the plugin call.
    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
      WechatPayPlugin.onPayResult(resp.errCode);
    }
  }
}

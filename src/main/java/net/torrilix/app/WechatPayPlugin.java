/*
 * Hands a payment from the web side to the WeChat SDK and settles it later: pay checks the fields,
 * sends a PayReq and parks the call in a static slot, which the static onPayResult empties and
 * settles by errCode. The slot holds one call, so pay must run before its result arrives.
 */
package net.torrilix.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Capacitor 插件 (WechatPay)：拉起微信 App 支付。
 *
 * <p>前端调 WechatPay.pay(payParams) 拉起微信支付；支付结果经静态方法 onPayResult(errCode)
 * 回传，插件再 resolve / reject 挂起的调用。
 */
@CapacitorPlugin(name = "WechatPay")
public class WechatPayPlugin extends Plugin {

  /** 进行中的一次支付调用（挂起到支付结果回传）。 */
  private static PluginCall pendingCall;

  /** 最近一次发起支付所用的 appId。 */
  private static volatile String lastAppId = "";

  /** 返回最近一次发起支付所用的 appId。 */
  public static String lastAppId() {
    return lastAppId;
  }

  /**
   * 拉起微信支付。payParams 为后端下单返回的签名参数：
   * appId、partnerId、prepayId、package、nonceStr、timeStamp、sign。
   */
  @PluginMethod
  public void pay(PluginCall call) {
    String appId = call.getString("appId");
    String partnerId = call.getString("partnerId");
    String prepayId = call.getString("prepayId");
    String packageValue = call.getString("package");
    String nonceStr = call.getString("nonceStr");
    String timeStamp = call.getString("timeStamp");
    String sign = call.getString("sign");

    // Only appId and prepayId are required; the other missing fields get defaults below.
    if (appId == null || appId.isEmpty() || prepayId == null || prepayId.isEmpty()) {
      call.reject("支付参数不完整（appId/prepayId 缺失）");
      return;
    }

    IWXAPI api = WXAPIFactory.createWXAPI(getContext(), appId, true);
    if (!api.isWXAppInstalled()) {
      call.reject("未安装微信或微信版本过低，无法发起微信支付");
      return;
    }
    // Runs only after the install check, so nothing is registered when WeChat is absent.
    api.registerApp(appId);

    PayReq req = new PayReq();
    req.appId = appId;
    req.partnerId = partnerId;
    req.prepayId = prepayId;
    req.packageValue = packageValue != null ? packageValue : "Sign=WXPay";
    req.nonceStr = nonceStr != null ? nonceStr : "";
    req.timeStamp = timeStamp != null ? timeStamp : "0";
    req.sign = sign != null ? sign : "";

    // A new payment replaces any unsettled one, rejecting the older call so it does not hang.
    PluginCall prior = pendingCall;
    if (prior != null) {
      pendingCall = null;
      prior.reject("支付未完成，请重试");
    }
    pendingCall = call;
    lastAppId = appId;
    // On a false return the slot is cleared, so a later result cannot settle this already rejected
    // call.
    if (!api.sendReq(req)) {
      pendingCall = null;
      call.reject("拉起微信支付失败，请重试");
    }
  }

  /** 回传支付结果：无挂起调用则忽略；否则按 errCode resolve / reject 该调用。 */
  public static void onPayResult(int errCode) {
    PluginCall call = pendingCall;
    // Cleared before settling, so a second result for the same payment finds nothing and is
    // ignored.
    pendingCall = null;
    if (call == null) {
      return; // 无挂起调用：忽略结果。
    }
    if (errCode == BaseResp.ErrCode.ERR_OK) {
      call.resolve();
    } else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
      // Cancellation carries the code "cancel" so the web side can tell it apart from other
      // failures.
      call.reject("用户已取消支付", "cancel");
    } else {
      call.reject("支付失败（errCode=" + errCode + "）");
    }
  }
}

/*
 * Robolectric tests that launch MainActivity with a fake WebView provider and a stubbed service
 * worker controller. They drive the WechatPay plugin by posting bridge messages to the WebView's
 * JavaScript interface, then read back the last script the bridge evaluated. pay posts a call and
 * drains the loopers. installWechat registers a WeChat package that carries the SDK's signature.
 * answer imitates WeChat returning a PayResp through WXPayEntryActivity, so it only settles a call
 * that is still pending.
 */
package net.torrilix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.os.Bundle;
import android.view.View;
import android.webkit.*;
import androidx.core.graphics.Insets;
import androidx.core.view.*;
import com.getcapacitor.MessageHandler;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI.Token;
import com.tencent.mm.opensdk.modelpay.*;
import net.torrilix.app.wxapi.WXPayEntryActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {
  /**
   * A complete order; its values reappear in the PayReq extras checked in
   * payStartsWechatOnceAtATime.
   */
  private static final String ORDER =
      "{'appId':'wx1','partnerId':'p1','prepayId':'pre1','nonceStr':'n1','sign':'s1'}";
  private MainActivity activity;
  private WebView webView;

  /**
   * Hands any code that asks for the controller during launch a stub whose settings are null and
   * whose client setter does nothing.
   */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Before
  public void launch() {
    // A current WebView package has to be set before setupActivity creates the activity.
    PackageInfo provider = new PackageInfo();
    provider.packageName = "webview";
    provider.versionName = "130";
    ShadowWebView.setCurrentWebViewPackage(provider);
    activity = Robolectric.setupActivity(MainActivity.class);
    webView = activity.getBridge().getWebView();
  }

  @Test
  public void startsBridgeWithWechatPay() {
    assertNotNull(activity.getBridge().getPlugin("WechatPay"));
  }

  @Test
  public void padsDecorViewBySafeAreaAndConsumesInsets() {
    View decor = activity.getWindow().getDecorView();
    // Each side gets its own value (left 1, top 2, right 3, bottom 4), so any side swapped in the
    // padding fails the assertion.
    Insets bars = Insets.of(1, 2, 3, 4);
    assertTrue(ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), bars).build()).isConsumed());
    assertEquals(bars, Insets.of(decor.getPaddingLeft(), decor.getPaddingTop(),
        decor.getPaddingRight(), decor.getPaddingBottom()));
  }

  @Test
  public void payStartsWechatOnceAtATime() throws Exception {
    assertTrue(pay("{'appId':'wx1'}").contains("支付参数不完整"));
    String missing = pay(ORDER);
    assertTrue(missing.contains("未安装微信"));
    installWechat();
    // An unchanged last script means this call got no immediate answer and stays pending while
    // WeChat is started.
    assertEquals(missing, pay(ORDER));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    PayReq req = new PayReq();
    req.fromBundle(sent.getExtras());
    // The timeStamp is 0 because ORDER has none, and packageValue is Sign=WXPay.
    assertEquals("com.tencent.mm wx1 p1 pre1 Sign=WXPay n1 0 s1",
        String.join(" ", sent.getComponent().getPackageName(), req.appId, req.partnerId,
            req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    assertTrue(pay(ORDER).contains("支付未完成"));
    String refused = pay("{'appId':'wx1','prepayId':'pre1'}");
    assertTrue(refused.contains("拉起微信支付失败"));
    // An unchanged last script shows that no call was still waiting for a result.
    assertEquals(refused, answer(0));
  }

  /**
   * Each pay opens a call that the next answer settles: 0 gives success, -2 gives a cancel with
   * code "cancel", and -1 gives a failure message that quotes the errCode.
   */
  @Test
  public void payResultSettlesPendingCall() throws Exception {
    installWechat();
    pay(ORDER);
    assertTrue(answer(0).contains("\"success\":true"));
    pay(ORDER);
    assertTrue(answer(-2).contains("{\"message\":\"用户已取消支付\",\"code\":\"cancel\"}"));
    pay(ORDER);
    assertTrue(answer(-1).contains("支付失败（errCode=-1）"));
  }

  private void installWechat() throws Exception {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    // The signature is read from the SDK's own constant, so the installed package carries the one
    // the SDK expects.
    wechat.signatures = new Signature[] {new Signature((String) ReflectionHelpers.getStaticField(
        Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE"))};
    wechat.applicationInfo = new ApplicationInfo();
    wechat.applicationInfo.metaData = new Bundle();
    wechat.applicationInfo.metaData.putString(
        "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "PayEntry");
    shadowOf(activity.getPackageManager()).installPackage(wechat);
  }

  private String pay(String options) {
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
        "{'callbackId':'1','pluginId':'WechatPay','methodName':'pay','options':" + options + "}");
    // All loopers are idled and then the main one again, so work posted back to the main thread
    // runs before the result is read.
    ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
    ShadowLooper.idleMainLooper();
    // If the call produced no answer, the previous script comes back unchanged; the tests compare
    // against that.
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  private String answer(int errCode) {
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = activity.getPackageName();
    args.bundle = new Bundle();
    resp.toBundle(args.bundle);
    // The token marks the bundle as a WeChat message, and targetPkgName routes it to this app.
    args.bundle.putString(Token.WX_TOKEN_KEY, Token.WX_TOKEN_VALUE_MSG);
    MMessageActV2.send(activity, args);
    // send starts an activity in this app, and that Intent is fed to WXPayEntryActivity, whose
    // onCreate passes the result to the plugin.
    Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity).getNextStartedActivity())
        .setup();
    return shadowOf(webView).getLastEvaluatedJavascript();
  }
}

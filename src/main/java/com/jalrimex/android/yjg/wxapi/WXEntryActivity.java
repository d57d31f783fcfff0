package com.jalrimex.android.yjg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalrimex.android.yjg.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat answers a sign-in to this activity (its name is WeChat's convention); the code goes on to
 * WXReceiver as a broadcast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendBroadcast(new Intent(WXPayEntryActivity.WX_LOGIN_ACTION).setPackage(getPackageName())
                    .putExtra("data", ((SendAuth.Resp) resp).code));
        }
    }
}

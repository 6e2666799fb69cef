package com.milenor.www.mysafe.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.milenor.www.mysafe.commonUtils.MyApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

// WeChat calls back here after a login request. The auth code is stored in MyApplication,
// where MainActivity.onResume picks it up.
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWxIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWxIntent(intent);
    }

    private void handleWxIntent(Intent intent) {
        // The API object is null while no WeChat app ID has been set.
        IWXAPI wxApi = MyApplication.getInstance().getWxApi();
        if (wxApi == null || !wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            MyApplication.getInstance().setWxRespCode(((SendAuth.Resp) resp).code);
        }
        finish();
    }
}

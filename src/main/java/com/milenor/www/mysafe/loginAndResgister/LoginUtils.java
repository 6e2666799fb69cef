/*
 * Runs the app's phone, Weixin and relogin flows against the server and publishes the outcome
 * through MyApplication, the HttpUtils token and a LoginResponseInterface callback. Phone login is
 * one request. Weixin login chains getWeixinAccessToken, loginToServerByWeixin and weixinLoginOK,
 * passing the four token fields from step to step. relogin exchanges a saved token and, for a
 * Weixin account, continues through weixinRefreshToken. Each HTTP callback tells requests apart by
 * the tag string they were queued with, and toasts and listener calls are posted to the caller
 * activity's UI thread, while the error branches run loginError to clear the stored session before
 * reporting false.
 */
package com.milenor.www.mysafe.loginAndResgister;

import android.app.Activity;
import android.widget.Toast;

import com.milenor.www.mysafe.commonUtils.AESECBHelper;
import com.milenor.www.mysafe.commonUtils.HttpUtils;
import com.milenor.www.mysafe.commonUtils.MyApplication;

import java.util.HashMap;

public class LoginUtils {

    /**
     * These four Weixin values are carried between the steps of one login chain:
     * getWeixinAccessToken or weixinRefreshToken fill them, and loginToServerByWeixin and
     * weixinLoginOK read them. They live on this instance, so a chain must run on one LoginUtils
     * object.
     */
    private String access_token = "";
    private String unionid = "";
    private String refresh_token = "";
    private String openid = "";

    /**
     * Every runOnUiThread post in this class goes through this activity, and it also serves as the
     * context for every toast.
     */
    private Activity callerActivity;

    /**
     * May be null; each call site checks for null before invoking it.
     */
    private LoginResponseInterface loginResponse;

    public LoginUtils(Activity activity, LoginResponseInterface response) {
        callerActivity = activity;
        loginResponse = response;
    }


    /**
     * Exchanges a stored login token for a fresh session. The new thread only builds the callback
     * and queues the request, so this method returns at once. The callback separates a timeout,
     * tagged netTimeout, from the server reply, tagged relogin.
     */
    public void relogin(String loginToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpUtils.ResponseInterface requestInterface = new HttpUtils.ResponseInterface() {
                    @Override
                    public void getBody(String body, String attachValue) {
                        if (attachValue.equals("netTimeout")) {
                            callerActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                                    loginError();
                                }
                            });
                            return;
                        }
                        if (attachValue.equals("relogin")) {
                            HashMap<String, Object> result = HttpUtils.jsonToMap(body);
                            // An answer without errorcode is a failure too
                            int errorCode = result.get("errorcode") == null ? -1 : Integer.parseInt(result.get("errorcode").toString());
                            if ( errorCode == 0) {
                                HashMap<String, Object> responseData = HttpUtils.getMapData(result);
                                String loginTypeStr = HttpUtils.getStrFromMap(responseData, "loginType");
                                // The login type arrives as a string, so a non-numeric value makes
                                // parseInt throw here; this callback has no catch around it.
                                int loginType = Integer.parseInt(loginTypeStr);
                                MyApplication.getInstance().setLoginType(loginType);

                                long expireDate = Long.parseLong(HttpUtils.getStrFromMap(responseData, "expireDate"));
                                MyApplication.getInstance().setExpireDate(expireDate);

                                String loginLoken = HttpUtils.getStrFromMap(responseData, "token");
                                String havePhone = HttpUtils.getStrFromMap(responseData, "havePhone");
                                boolean bHavePhone = Boolean.parseBoolean(havePhone);
                                MyApplication.getInstance().setHavePhone(bHavePhone);

                                //登录成功，设置Token到系统
                                HttpUtils.getInstance().setMyToken(loginLoken);
                                // The token is written both to the HttpUtils instance and to the
                                // static holder in MyApplication, and loginError clears both,
                                // which keeps the two in step.
                                MyApplication.setLoginToken(loginLoken);

                                // Only a phone account finishes here, with haveLogin set before
                                // true is posted. A Weixin account goes on to the refresh flow,
                                // and any other type gets no callback at all.
                                if (loginType == MyApplication.TYPE_PHONE) {
                                    MyApplication.getInstance().setHaveLogin(true);
                                    callerActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(loginResponse!=null)
                                                loginResponse.loginResponse(true);
                                        }
                                    });
                                } else if (loginType == MyApplication.TYPE_WEIXIN) {//微信登录
                                    // The refresh token saved on the server seeds
                                    // weixinRefreshToken, which is called on this callback's
                                    // thread rather than the UI thread.
                                    refresh_token = HttpUtils.getStrFromMap(responseData, "refreshToken");
                                    weixinRefreshToken();
                                }

                            } else {
                                // A nonzero or missing errorcode clears the login state and
                                // reports false to the listener.
                                callerActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginError();
                                    }
                                });
                            }
                        }
                    }
                };

                // The token is inserted verbatim between quotes, so token abc gives
                // {"token":"abc"}.
                String requestBody = "{" + "\"token\":" + "\"" + loginToken + "\"}";

                // The tag relogin queued here is the value the callback checks before it parses
                // the body.
                HttpUtils.getInstance().addHttpRequestBean(requestInterface, "relogin", requestBody, "login/relogin");


            }
        }).start();
    }



    /**
     * Renews the Weixin access token by calling the Weixin OAuth endpoint directly, using the app
     * id from MyApplication and the current refresh_token field. With an empty app id it returns
     * at once, and then neither loginError nor the listener is called.
     */
    private void weixinRefreshToken() {
        String weiXinID = MyApplication.getInstance().getWeiXID();
        if (weiXinID.isEmpty()) {
            return;
        }

        // For example, app id X and refresh token R give WEIXIN_URL followed by
        // sns/oauth2/refresh_token?appid=X&grant_type=refresh_token&refresh_token=R.
        String url = HttpUtils.WEIXIN_URL + "sns/oauth2/refresh_token?appid=" + weiXinID + "&grant_type=refresh_token&refresh_token=" + refresh_token;
        HttpUtils.ResponseInterface requestInterface = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String attachValue) {
                if (attachValue.equals("netTimeout")) {
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                            loginError();
                        }
                    });
                    return;
                }

                // The three values are read from the top level of this reply, unlike server
                // replies, which are first unwrapped with getMapData. They replace the fields
                // before weixinLoginOK stores the access token and openid.
                if (attachValue.equals("weixin")) {
                    HashMap<String, Object> result = HttpUtils.jsonToMap(body);
                    access_token = HttpUtils.getStrFromMap(result, "access_token");
                    refresh_token = HttpUtils.getStrFromMap(result, "refresh_token");
                    openid = HttpUtils.getStrFromMap(result, "openid");
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            weixinLoginOK();
                        }
                    });
                }
            }
        };

        // Uses getHttpResponse with the full URL, whereas the server calls go through
        // addHttpRequestBean with a path and a body.
        HttpUtils.getInstance().getHttpResponse(requestInterface, "weixin", url);
    }


    /**
     * Starts the Weixin chain. The login type is set first, so MyApplication already reports
     * Weixin while the requests are in flight. It relies on a Weixin response code already stored
     * in MyApplication, which getWeixinAccessToken reads.
     */
    public void doLoginByWeixin() {
        MyApplication.getInstance().setLoginType(MyApplication.TYPE_WEIXIN);
        getWeixinAccessToken();
    }


    /**
     * Second step of the Weixin chain: it sends the unionid and refresh_token that
     * getWeixinAccessToken decrypted, and the server answers with this app's own login token. If
     * called before that step, it sends the empty defaults.
     */
    private void loginToServerByWeixin() {
        HttpUtils.ResponseInterface requestInterface = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String attachValue) {
                if (attachValue.equals("netTimeout")) {
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                            loginError();
                        }
                    });
                    return;
                }
                if (attachValue.equals("loginByWeixin")) {
                    HashMap<String, Object> result = HttpUtils.jsonToMap(body);
                    // The null check short-circuits, so a reply without errorcode falls to the
                    // else branch and shows the reply's message.
                    if (result.get("errorcode") != null && Integer.parseInt(result.get("errorcode").toString()) == 0) {
                        HashMap<String, Object> responseData = HttpUtils.getMapData(result);
                        long expireDate = Long.parseLong(HttpUtils.getStrFromMap(responseData, "expireDate"));
                        MyApplication.getInstance().setExpireDate(expireDate);
                        MyApplication.getInstance().setLoginType(MyApplication.TYPE_WEIXIN);
                        String loginLoken = HttpUtils.getStrFromMap(responseData, "token");

                        String havePhone = HttpUtils.getStrFromMap(responseData, "havePhone");
                        boolean bHavePhone = Boolean.parseBoolean(havePhone);
                        MyApplication.getInstance().setHavePhone(bHavePhone);

                        //登录成功，设置Token到系统
                        HttpUtils.getInstance().setMyToken(loginLoken);
                        MyApplication.setLoginToken(loginLoken);

                        // The server session is already stored at this point; weixinLoginOK then
                        // records the Weixin access token and openid and sets haveLogin.
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(callerActivity, "登录成功", Toast.LENGTH_SHORT).show();
                                weixinLoginOK();
                            }
                        });
                    } else {
                        // The server's own message text becomes the toast shown before loginError
                        // runs.
                        String errorMessage = HttpUtils.getStrFromMap(result, "message");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(callerActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                loginError();
                            }
                        });

                    }
                }
            }
        };


        // For example, unionid U and refresh token R give {"unionid":"U","refresh_token":"R"}.
        String requestBody = "{" + "\"unionid\":" + "\"" + unionid + "\"," + "\"refresh_token\":" + "\"" + refresh_token + "\"}";
        HttpUtils.getInstance().addHttpRequestBean(requestInterface, "loginByWeixin", requestBody, "login/loginByWeixin");

    }

    /**
     * First step of the Weixin chain: it sends the stored Weixin response code to the server,
     * encrypted with AESECBHelper, and gets back four values encrypted the same way. On success
     * they are decrypted into the fields, and loginToServerByWeixin is posted to the UI thread.
     */
    private void getWeixinAccessToken() {
        HttpUtils.ResponseInterface requestInterface = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String attachValue) {
                if (attachValue.equals("netTimeout")) {
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                            loginError();
                        }
                    });
                    return;
                }
                if (attachValue.equals("getAccess")) {
                    // All parsing sits inside the try, so a missing errorcode (toString on null),
                    // a non-numeric code or a decrypt call that throws all reach the catch below,
                    // which shows the network-error toast and runs loginError.
                    try {
                        HashMap<String, Object> result = HttpUtils.jsonToMap(body);
                        if (Integer.parseInt(result.get("errorcode").toString()) == 0) {
                            HashMap<String, Object> responseData = HttpUtils.getMapData(result);
                            // The reply keys acc, uni, ref and ope fill access_token, unionid,
                            // refresh_token and openid in turn, each one decrypted after it is
                            // read.
                            access_token = HttpUtils.getStrFromMap(responseData, "acc");
                            access_token = AESECBHelper.decrypt(access_token);
                            unionid = HttpUtils.getStrFromMap(responseData, "uni");
                            unionid = AESECBHelper.decrypt(unionid);
                            refresh_token = HttpUtils.getStrFromMap(responseData, "ref");
                            refresh_token = AESECBHelper.decrypt(refresh_token);
                            openid = HttpUtils.getStrFromMap(responseData, "ope");
                            openid = AESECBHelper.decrypt(openid);
                            callerActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginToServerByWeixin();
                                }
                            });

                        } else {
                            String errorMessage = HttpUtils.getStrFromMap(result, "message");
                            callerActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(callerActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                    loginError();
                                }
                            });

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                                loginError();
                            }
                        });
                    }
                }
            }
        };

        // The code must already be in MyApplication. It is encrypted here, and weixinLoginOK or
        // loginError clears it when the chain ends.
        String wxRespCode = MyApplication.getInstance().getWxRespCode();

        String encryptData = AESECBHelper.encrypt(wxRespCode);
        String requestBody = "{" + "\"resp\":" + "\"" + encryptData + "\"}";

        HttpUtils.getInstance().addHttpRequestBean(requestInterface, "getAccess", requestBody, "login/getAccess");

    }


    /**
     * Receives the final outcome. Every call in this class reaches it from inside runOnUiThread,
     * so implementations run on the UI thread.
     */
    public interface LoginResponseInterface {
        void loginResponse(boolean isSuccess);
    }


    /**
     * Completes a Weixin login started by either getWeixinAccessToken or relogin. It clears the
     * used response code, marks the user as logged in and publishes the access token and openid
     * before reporting true, running on the UI thread in both cases.
     */
    private void weixinLoginOK() {
        MyApplication.getInstance().setWxRespCode("");
        MyApplication.getInstance().setHaveLogin(true);
        MyApplication.getInstance().setAccess_token(access_token);
        MyApplication.getInstance().setOpenid(openid);
        if(loginResponse!=null)
            loginResponse.loginResponse(true);
    }

    /**
     * Resets everything a login sets except loginType, expireDate and havePhone, then reports
     * false. Each timeout branch and each error-reply branch calls it from the UI thread.
     */
    private void loginError() {
        MyApplication.getInstance().setWxRespCode("");
        MyApplication.getInstance().setHaveLogin(false);
        MyApplication.getInstance().setAccess_token("");
        MyApplication.getInstance().setOpenid("");

        //登录失败，清空登录Token
        HttpUtils.getInstance().setMyToken("");
        MyApplication.setLoginToken("");
        if(loginResponse!=null)
            loginResponse.loginResponse(false);
    }


    /**
     * Posts the dashed phone number and the MD5 password to login/loginByPhone in a single
     * request, and on errorcode 0 stores the session and reports true. The login type is set to
     * phone before the request and again on success, so it reads phone even after a failed
     * attempt.
     */
    public void doLoginByPhone(String phoneUniqueNumber,String md5pass) {
        MyApplication.getInstance().setLoginType(MyApplication.TYPE_PHONE);


        HttpUtils.ResponseInterface requestInterface = new HttpUtils.ResponseInterface() {
            @Override
            public void getBody(String body, String attachValue) {
                if (attachValue.equals("netTimeout")) {
                    callerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(callerActivity, "网络连接错误", Toast.LENGTH_SHORT).show();
                            loginError();
                        }
                    });
                    return;
                }
                if (attachValue.equals("loginByPhone")) {
                    HashMap<String, Object> result = HttpUtils.jsonToMap(body);
                    if (result.get("errorcode") != null && Integer.parseInt(result.get("errorcode").toString()) == 0) {
                        HashMap<String, Object> responseData = HttpUtils.getMapData(result);
                        long expireDate = Long.parseLong(HttpUtils.getStrFromMap(responseData, "expireDate"));
                        MyApplication.getInstance().setExpireDate(expireDate);
                        MyApplication.getInstance().setLoginType(MyApplication.TYPE_PHONE);
                        String loginLoken = HttpUtils.getStrFromMap(responseData, "token");

                        String havePhone = HttpUtils.getStrFromMap(responseData, "havePhone");
                        boolean bHavePhone = Boolean.parseBoolean(havePhone);
                        MyApplication.getInstance().setHavePhone(bHavePhone);

                        //登录成功，设置Token到系统
                        HttpUtils.getInstance().setMyToken(loginLoken);
                        MyApplication.setLoginToken(loginLoken);

                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(callerActivity, "登录成功", Toast.LENGTH_SHORT).show();
                                // Unlike relogin's phone branch, this path sets haveLogin on the
                                // UI thread, just before the listener runs.
                                MyApplication.getInstance().setHaveLogin(true);
                                if(loginResponse!=null)
                                    loginResponse.loginResponse(true);
                            }
                        });
                    } else {
                        String errorMessage = HttpUtils.getStrFromMap(result, "message");
                        callerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(callerActivity, errorMessage, Toast.LENGTH_SHORT).show();
                                loginError();
                            }
                        });

                    }
                }
            }
        };

        // For example, phone 86-N and hash H give {"phone":"86-N","password":"H"}.
        String requestBody = "{" + "\"phone\":" + "\"" + phoneUniqueNumber + "\"," + "\"password\":" + "\"" + md5pass + "\"}";
        HttpUtils.getInstance().addHttpRequestBean(requestInterface, "loginByPhone", requestBody, "login/loginByPhone");
    }
}

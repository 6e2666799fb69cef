/*
 * Stand-in for the vendor's account server. It answers every command the app sends to
 * HttpUtils.HTTP_URL (POST /mithrilsafe/<command>, JSON body, header "token") with the envelope
 * {"errorcode": int, "message": text, "data": ...}. All state is kept in memory. The SMS gateway,
 * the WeChat sign-in and the WeChat billing behind it are plain stand-ins: SMS codes are printed
 * on stdout, WeChat ids are derived from the auth code, and no order is ever paid.
 * WeChat's own web API (GET sns/userinfo and sns/oauth2/refresh_token at HttpUtils.WEIXIN_URL) is
 * a plain stand-in too: it answers from the tokens login/getAccess issued, and the user's avatar is
 * a one-colour picture served under headimg/.
 * It runs on a plain JVM (no android classes) or inside the tests' JVM.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class VendorServer {

    // 与 AESECBHelper.KEY 相同（那里是 private，取不到）
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    // 微信 AppID，getAI 和 order/pay 都用它
    private static final String WEIXIN_APPID = System.getProperty("mysafe.weixin.appid", "wx0123456789abcdef");

    // 微信头像的颜色
    public static final int HEADIMG_COLOR = 0xFF2E7D32;

    private static final int ERROR = 1;
    private static final int TOKEN_INVALID = 2;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> phoneAccounts = new HashMap<>();     // "86-13800000000" -> 账户
    private final Map<String, Account> weixinAccounts = new HashMap<>();    // unionid -> 账户
    private final Map<String, Login> loginTokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<String> suggestions = new ArrayList<>();
    private final Map<String, Account> orders = new HashMap<>();            // outtradeno -> 账户
    private final Map<String, WeixinUser> weixinAccessTokens = new HashMap<>();
    private final Map<String, WeixinUser> weixinRefreshTokens = new HashMap<>();

    private HttpServer httpServer;
    private String failingCommand;      // 下一次这个命令如同服务器内部出错：回答里没有 errorcode

    private static class Account {
        String phone = "";
        String md5Pass = "";
        String refreshToken = "";
        String petName = "";
        String hint = "";
        long expireDate = 0L;       // 从不被支付延长
        JsonArray passwords = new JsonArray();
    }

    // 微信那边的用户：各字段都由授权 code 算出，同一个 code 总是同一个用户
    private static class WeixinUser {
        String unionid;
        String openid;
        String nickname;
    }

    // 一次登录：绑定了手机的微信账户也可以用手机登录
    private static class Login {
        Account account;
        int loginType;              // 1 手机，2 微信

        Login(Account account, int loginType) {
            this.account = account;
            this.loginType = loginType;
        }
    }

    // 一次请求的处理结果
    private static class Result {
        int errorcode;
        String message;
        JsonElement data;

        Result(int errorcode, String message, JsonElement data) {
            this.errorcode = errorcode;
            this.message = message;
            this.data = data;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("http://127.0.0.1:" + port + "/mithrilsafe/");
    }

    public static VendorServer start(int port) throws IOException {
        final VendorServer server = new VendorServer();
        server.httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.httpServer.createContext("/mithrilsafe/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.answer(exchange);
            }
        });
        server.httpServer.createContext("/sns/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.answerWeixin(exchange);
            }
        });
        server.httpServer.createContext("/headimg/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "image/png", headImage());
            }
        });
        server.httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    // 账户保存的昵称（login/setPetName），按登录 token 查找
    public synchronized String petName(String loginToken) {
        Login login = loginTokens.get(loginToken);
        return login == null ? null : login.account.petName;
    }

    // 测试用：下一次 command 的回答是服务器出错时的 JSON，没有 errorcode
    public synchronized void failNext(String command) {
        failingCommand = command;
    }

    // 短信网关的替身：测试用它读取发给某个手机号的验证码
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(phone);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/mithrilsafe/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String headerToken = exchange.getRequestHeaders().getFirst("token");
        synchronized (this) {
            if (command.equals(failingCommand)) {
                failingCommand = null;
                send(exchange, "application/json; charset=utf-8", "{\"status\":500,\"error\":\"Internal Server Error\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }

        Result result;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                result = doCommand(command, request, headerToken == null ? "" : headerToken);
            }
        } catch (Exception e) {
            result = error("请求格式错误");
        }

        JsonObject envelope = new JsonObject();
        envelope.addProperty("errorcode", result.errorcode);
        envelope.addProperty("message", result.message);
        envelope.add("data", result.data);
        send(exchange, "application/json; charset=utf-8", gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // 微信网页接口的替身：GET，参数在 query 中，出错时回答 errcode 和 errmsg
    private void answerWeixin(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject answer = new JsonObject();
        synchronized (this) {
            switch (exchange.getRequestURI().getPath()) {
                // Unlike WeChat's own sns/userinfo, this answer has only openid, nickname,
                // headimgurl and unionid: there are no sex, province, city, country or privilege
                // fields, and headimgurl points back at this server's headimg/ path.
                case "/sns/userinfo": {
                    WeixinUser user = weixinAccessTokens.get(query.get("access_token"));
                    if (user == null || !user.openid.equals(query.get("openid"))) {
                        answer.addProperty("errcode", 40001);
                        answer.addProperty("errmsg", "invalid credential, access_token is invalid or not latest");
                        break;
                    }
                    answer.addProperty("openid", user.openid);
                    answer.addProperty("nickname", user.nickname);
                    answer.addProperty("headimgurl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/headimg/" + user.openid + ".png");
                    answer.addProperty("unionid", user.unionid);
                    break;
                }
                case "/sns/oauth2/refresh_token": {
                    WeixinUser user = weixinRefreshTokens.get(query.get("refresh_token"));
                    if (user == null || !WEIXIN_APPID.equals(query.get("appid"))) {
                        answer.addProperty("errcode", 40030);
                        answer.addProperty("errmsg", "invalid refresh_token");
                        break;
                    }
                    String accessToken = newHex();
                    weixinAccessTokens.put(accessToken, user);
                    answer.addProperty("access_token", accessToken);
                    answer.addProperty("expires_in", 7200);
                    answer.addProperty("refresh_token", query.get("refresh_token"));
                    answer.addProperty("openid", user.openid);
                    answer.addProperty("scope", "snsapi_userinfo");
                    break;
                }
                // Every other path under /sns/ gets errcode 40066 here, including
                // sns/oauth2/access_token and sns/auth, which WeChat serves. The code-for-token
                // exchange is done only through login/getAccess.
                default:
                    answer.addProperty("errcode", 40066);
                    answer.addProperty("errmsg", "invalid url");
            }
        }
        send(exchange, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    // 头像：一张单色的 64x64 PNG
    private static byte[] headImage() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, HEADIMG_COLOR);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Result doCommand(String command, JsonObject request, String headerToken) {
        JsonObject data = new JsonObject();
        switch (command) {
            case "login/getAI":
                data.addProperty("AI", encrypt(WEIXIN_APPID));
                return ok(data);

            case "login/getAccess": {
                // 用微信授权 code 换取用户信息：同一个 code 总是同一个微信用户
                String code = decrypt(getStr(request, "resp"));
                if (code.isEmpty()) {
                    return error("微信授权失败");
                }
                WeixinUser user = new WeixinUser();
                user.unionid = md5("unionid-" + code);
                user.openid = md5("openid-" + WEIXIN_APPID + code);
                user.nickname = "微信用户" + user.unionid.substring(0, 6);
                String accessToken = newHex();
                String refreshToken = newHex();
                weixinAccessTokens.put(accessToken, user);
                weixinRefreshTokens.put(refreshToken, user);
                data.addProperty("acc", encrypt(accessToken));
                data.addProperty("uni", encrypt(user.unionid));
                data.addProperty("ref", encrypt(refreshToken));
                data.addProperty("ope", encrypt(user.openid));
                return ok(data);
            }

            case "login/loginByWeixin": {
                String unionid = getStr(request, "unionid");
                if (unionid.isEmpty()) {
                    return error("微信登录失败");
                }
                Account account = weixinAccounts.get(unionid);
                if (account == null) {
                    account = new Account();
                    weixinAccounts.put(unionid, account);
                }
                account.refreshToken = getStr(request, "refresh_token");
                return loginOK(account, newLoginToken(account, 2));
            }

            case "login/loginByPhone": {
                Account account = phoneAccounts.get(getStr(request, "phone"));
                if (account == null || !account.md5Pass.equals(getStr(request, "password"))) {
                    return error("手机号码或密码错误");
                }
                return loginOK(account, newLoginToken(account, 1));
            }

            case "login/relogin": {
                String token = getStr(request, "token");
                Login login = loginTokens.get(token);
                if (login == null) {
                    return tokenInvalid();
                }
                Result result = loginOK(login.account, token);
                JsonObject resultData = result.data.getAsJsonObject();
                resultData.addProperty("loginType", login.loginType);
                if (login.loginType == 2) {
                    resultData.addProperty("refreshToken", login.account.refreshToken);
                }
                return result;
            }

            case "user/checkUserRegister":
                data.addProperty("exists", phoneAccounts.containsKey(getStr(request, "phone")));
                return ok(data);

            case "user/getVertifyCode": {
                // 短信网关的替身：验证码打印在标准输出上
                String phone = getStr(request, "phone");
                String code = String.valueOf(10000 + random.nextInt(90000));
                smsCodes.put(phone, code);
                System.out.println("SMS " + phone + " code " + code);
                return ok(data);
            }

            case "user/registerFinish":
                return registerFinish(request, headerToken);

            case "syncData/prepareSync":
                data.addProperty("token", encrypt(getStr(request, "ip")));
                return ok(data);
        }

        // 以下命令都需要登录
        Login login = loginTokens.get(getToken(request, headerToken));
        if (login == null) {
            return tokenInvalid();
        }
        Account account = login.account;
        switch (command) {
            case "login/setPetName":
                account.petName = getStr(request, "petname");
                return ok(data);

            case "login/doLogout":
                loginTokens.remove(getToken(request, headerToken));
                return ok(data);

            case "options/getSecretInfo":
                data.addProperty("hint", account.hint);
                return ok(data);

            case "options/setSecretInfo":
                account.hint = getStr(request, "hint");
                return ok(data);

            case "options/setSuggestInfo":
                suggestions.add(getStr(request, "suggest"));
                return ok(data);

            case "options/setUserPass": {
                JsonObject entry = new JsonObject();
                entry.addProperty("passwd", getStr(request, "passwd"));
                entry.addProperty("passtype", request.get("passwdType").getAsInt());
                entry.addProperty("question", getStr(request, "question"));
                entry.addProperty("answer", getStr(request, "answer"));
                account.passwords.add(entry);
                return ok(data);
            }

            case "options/getUserPassQuestion":
                return ok(account.passwords.deepCopy());

            case "options/delUserPass":
                for (Iterator<JsonElement> it = account.passwords.iterator(); it.hasNext(); ) {
                    JsonObject entry = it.next().getAsJsonObject();
                    if (getStr(entry, "question").equals(getStr(request, "question"))
                            && getStr(entry, "answer").equals(getStr(request, "answer"))
                            && getStr(entry, "passwd").equals(getStr(request, "passwd"))) {
                        it.remove();
                        return ok(data);
                    }
                }
                return error("没有找到这个密码");

            case "order/pay": {
                // 微信支付的替身：生成预支付订单，但订单永远不会被支付
                String outTradeNo = System.currentTimeMillis() + newHex().substring(0, 8);
                String partnerId = "1" + (100000000 + random.nextInt(900000000));
                String prepayId = "wx" + newHex();
                String nonceStr = newHex();
                String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
                orders.put(outTradeNo, account);
                data.addProperty("appid", WEIXIN_APPID);
                data.addProperty("partnerid", partnerId);
                data.addProperty("prepayid", prepayId);
                data.addProperty("package", "Sign=WXPay");
                data.addProperty("noncestr", nonceStr);
                data.addProperty("timestamp", timeStamp);
                data.addProperty("sign", md5(WEIXIN_APPID + partnerId + prepayId + nonceStr + timeStamp).toUpperCase());
                data.addProperty("outtradeno", outTradeNo);
                return ok(data);
            }

            case "order/queryPay":
                if (orders.get(getStr(request, "outtradeno")) != account) {
                    return error("订单不存在");
                }
                return error("订单尚未支付");
        }
        return error("未知的命令");
    }

    // regType 1 注册，2 给已登录账户绑定手机，3 修改手机登录密码
    private Result registerFinish(JsonObject request, String headerToken) {
        JsonObject data = new JsonObject();
        String phone = getStr(request, "phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(getStr(request, "code"))) {
            return error("验证码错误");
        }
        String md5Pass = md5(getStr(request, "pass"));
        String message;
        switch (request.get("regType").getAsInt()) {
            case 1: {
                if (phoneAccounts.containsKey(phone)) {
                    return error("手机号码已经注册");
                }
                Account account = new Account();
                account.phone = phone;
                account.md5Pass = md5Pass;
                phoneAccounts.put(phone, account);
                message = "注册成功";
                break;
            }
            case 2: {
                Login login = loginTokens.get(getToken(request, headerToken));
                if (login == null) {
                    return tokenInvalid();
                }
                Account account = login.account;
                if (phoneAccounts.containsKey(phone)) {
                    return error("手机号码已经被绑定");
                }
                account.phone = phone;
                account.md5Pass = md5Pass;
                phoneAccounts.put(phone, account);
                message = "绑定成功";
                break;
            }
            case 3: {
                Account account = phoneAccounts.get(phone);
                if (account == null) {
                    return error("手机号码还没有被绑定");
                }
                account.md5Pass = md5Pass;
                message = "密码修改成功";
                break;
            }
            default:
                return error("未知的操作类型");
        }
        smsCodes.remove(phone);
        return new Result(0, message, data);
    }

    private Result loginOK(Account account, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("expireDate", account.expireDate);
        data.addProperty("token", token);
        data.addProperty("havePhone", !account.phone.isEmpty());
        return new Result(0, "登录成功", data);
    }

    private String newLoginToken(Account account, int loginType) {
        String token = newHex();
        loginTokens.put(token, new Login(account, loginType));
        return token;
    }

    // 优先使用请求体中的 token，没有时使用 header 中的
    private static String getToken(JsonObject request, String headerToken) {
        String token = getStr(request, "token");
        return token.isEmpty() ? headerToken : token;
    }

    private static Result ok(JsonElement data) {
        return new Result(0, "成功", data);
    }

    private static Result error(String message) {
        return new Result(ERROR, message, new JsonObject());
    }

    private static Result tokenInvalid() {
        return new Result(TOKEN_INVALID, "登录已失效，请重新登录", new JsonObject());
    }

    private static String getStr(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private String newHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return toHex(bytes);
    }

    private static String md5(String value) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            str.append(String.format("%02x", b & 0xFF));
        }
        return str.toString();
    }

    // 与 AESECBHelper 相同：AES/ECB/PKCS5Padding，标准 Base64，单行
    private static String encrypt(String cleartext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String decrypt(String encrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}

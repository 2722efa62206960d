// Part of the replacement server (see ReplacementServer): QR login, and the card account, payment
// and transfer methods of the XML service, answered from the server's state (qrLogins,
// cardAccounts, cardOrders, cardRandoms).
package com.lanmenix.stub;

import static com.lanmenix.stub.ReplacementServer.fail;
import static com.lanmenix.stub.ReplacementServer.ok;
import static com.lanmenix.stub.ReplacementServer.xml;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class PayRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PayRoutes() {
    }

    static void add(ReplacementServer s) {
        s.routes.put("/eusp-unify-terminal/app-user/casQrcodeLogin", r -> {
            JSONObject account = s.loginTokens.get(r.get("login_token"));
            if (account == null) return fail("100041", "登录已失效，请重新登录");
            JSONObject qr = find(s.state.getJSONArray("qrLogins"), "qrcode_token", r.get("qrcode_token"));
            if (qr == null) return fail("1", "二维码不存在，请刷新后重新扫码");
            if (!"waiting".equals(qr.getString("status"))) return fail("1", "二维码已失效，请刷新后重新扫码");
            qr.put("status", "confirmed").put("xykh", account.getString("xykh"));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            s.state.getJSONArray("loginRecords").put(new JSONObject().put("xykh", account.getString("xykh"))
                    .put("login_type", "扫码登录").put("login_time", now).put("login_device", "Web")
                    .put("login_ip", "127.0.0.1"));
            return ok(null);
        });
        s.routes.put("xml:GetRandomNumber", r -> {
            StringBuilder random = new StringBuilder();
            for (int i = 0; i < 24; i++) random.append("0123456789ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(RANDOM.nextInt(34)));
            s.state.getJSONArray("cardRandoms").put(random.toString());
            return xml("0", "成功", "<Random>" + random + "</Random>");
        });
        s.routes.put("xml:GetAccInfoByPercode", r -> {
            JSONObject acc = account(s, r.get("AccNum"));
            if (acc == null) return xml("1", "一卡通账户不存在", "");
            return xml("0", "成功", fields(acc, "AccNum", "AccName", "AccDepName", "PersonID"));
        });
        s.routes.put("xml:GetAccPhoto", r -> {
            JSONObject acc = account(s, r.get("AccNum"));
            return acc == null ? xml("1", "一卡通账户不存在", "") : xml("0", "成功", fields(acc, "Photo"));
        });
        s.routes.put("xml:GetAccCardInfo", r -> {
            JSONObject acc = account(s, r.get("AccNum"));
            if (acc == null) return xml("1", "一卡通账户不存在", "");
            StringBuilder rows = new StringBuilder();
            JSONArray cards = acc.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                rows.append("<Table>").append(fields(cards.getJSONObject(i), "CardAccNum", "CardName")).append("</Table>");
            }
            return xml("0", "成功", rows.toString());
        });
        s.routes.put("xml:GetOrderByNum", r -> {
            JSONObject card = card(s, r.get("AccNum"), r.get("CardAccNum"));
            JSONObject order = find(s.state.getJSONArray("cardOrders"), "OrderNum", r.get("OrderNum"));
            if (card == null) return xml("1", "卡片不存在", "");
            if (order == null) return xml("1", "订单不存在", "");
            return xml("0", "成功", fields(order, "BusinessName") + fields(card.getJSONArray("wallets").getJSONObject(0),
                    "WalletName", "WalletMoney"));
        });
        s.routes.put("xml:GetOrderByCode", r -> {
            JSONObject order = find(s.state.getJSONArray("cardOrders"), "OrderNum", r.get("OrderNum"));
            if (account(s, r.get("AccNum")) == null || order == null) return xml("1", "订单不存在", "");
            return xml("0", "成功", fields(order, "NeedMoney", "Discount", "ManagerFee", "RealMoney"));
        });
        s.routes.put("xml:QRPay", r -> {
            JSONObject card = card(s, r.get("AccNum"), r.get("CardAccNum"));
            JSONObject order = find(s.state.getJSONArray("cardOrders"), "OrderNum", r.get("OrderNum"));
            if (card == null) return xml("1", "卡片不存在", "");
            if (order == null) return xml("1", "订单不存在", "");
            if (!pinMatches(s, account(s, r.get("AccNum")), r.get("Password"))) return xml("1", "支付密码错误", "");
            if (order.getBoolean("Paid")) return xml("1", "订单已支付", "");
            JSONObject wallet = card.getJSONArray("wallets").getJSONObject(0);
            if (!move(wallet, null, new BigDecimal(order.getString("RealMoney")))) return xml("1", "钱包余额不足", "");
            order.put("Paid", true);
            return xml("0", "支付成功", fields(order, "NeedMoney", "Discount", "ManagerFee", "RealMoney"));
        });
        s.routes.put("xml:GetQRTransferWallet", r -> {
            JSONObject acc = account(s, r.get("AccNum"));
            if (acc == null) return xml("1", "一卡通账户不存在", "");
            StringBuilder rows = new StringBuilder();
            JSONArray cards = acc.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONArray wallets = cards.getJSONObject(i).getJSONArray("wallets");
                for (int j = 0; j < wallets.length(); j++) {
                    rows.append("<Table>").append(fields(cards.getJSONObject(i), "CardAccNum", "CardName"))
                            .append(fields(wallets.getJSONObject(j), "WalletNum", "WalletName", "WalletMoney")).append("</Table>");
                }
            }
            return xml("0", "成功", rows.toString());
        });
        s.routes.put("xml:QRTransfer", r -> {
            JSONObject outCard = card(s, r.get("OutAccNum"), r.get("OutCardAccNum"));
            JSONObject inCard = card(s, r.get("InAccNum"), r.get("InCardAccNum"));
            JSONObject outWallet = outCard == null ? null : find(outCard.getJSONArray("wallets"), "WalletNum", r.get("OutWalletNum"));
            if (outWallet == null) return xml("1", "转出钱包不存在", "");
            if (inCard == null) return xml("1", "收款账户不存在", "");
            if (!pinMatches(s, account(s, r.get("OutAccNum")), r.get("Password"))) return xml("1", "支付密码错误", "");
            BigDecimal money;
            try {
                money = new BigDecimal(r.get("Money"));
            } catch (NumberFormatException e) {
                return xml("1", "转账金额不正确", "");
            }
            if (money.signum() <= 0) return xml("1", "转账金额不正确", "");
            if (!move(outWallet, inCard.getJSONArray("wallets").getJSONObject(0), money)) return xml("1", "钱包余额不足", "");
            return xml("0", "转账成功", "");
        });
    }

    /** Takes money from one wallet (and gives it to the other, if any); false when it holds too little. */
    private static boolean move(JSONObject from, JSONObject to, BigDecimal money) throws Exception {
        BigDecimal balance = new BigDecimal(from.getString("WalletMoney"));
        if (balance.compareTo(money) < 0) return false;
        from.put("WalletMoney", balance.subtract(money).setScale(2).toPlainString());
        if (to != null) {
            to.put("WalletMoney", new BigDecimal(to.getString("WalletMoney")).add(money).setScale(2).toPlainString());
        }
        return true;
    }

    /**
     * The PIN comes as DESede/ECB/PKCS5Padding under the newest Random it decrypts with (key = its
     * first 24 UTF-8 bytes, zero-padded), Base64. That Random is spent either way.
     */
    private static boolean pinMatches(ReplacementServer s, JSONObject acc, String password) throws Exception {
        JSONArray randoms = s.state.getJSONArray("cardRandoms");
        for (int i = randoms.length() - 1; i >= 0; i--) {
            byte[] key = new byte[24];
            byte[] raw = randoms.getString(i).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(raw, 0, key, 0, Math.min(raw.length, 24));
            String pin;
            try {
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
                pin = new String(cipher.doFinal(Base64.getDecoder().decode(password)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                continue;
            }
            randoms.remove(i);
            return acc != null && acc.getString("PayPassword").equals(pin);
        }
        return false;
    }

    private static JSONObject account(ReplacementServer s, String accNum) throws Exception {
        return find(s.state.getJSONArray("cardAccounts"), "AccNum", accNum);
    }

    private static JSONObject card(ReplacementServer s, String accNum, String cardAccNum) throws Exception {
        JSONObject acc = account(s, accNum);
        return acc == null ? null : find(acc.getJSONArray("cards"), "CardAccNum", cardAccNum);
    }

    private static JSONObject find(JSONArray rows, String field, String value) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(field).equals(value)) return rows.getJSONObject(i);
        }
        return null;
    }

    private static String fields(JSONObject row, String... names) {
        StringBuilder text = new StringBuilder();
        for (String name : names) {
            text.append('<').append(name).append('>').append(row.optString(name)).append("</").append(name).append('>');
        }
        return text.toString();
    }
}

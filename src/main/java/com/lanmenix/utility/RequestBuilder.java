/*
 * Builds the signed, URL-encoded query strings sent with requests. Each public builder names its
 * parameter keys and passes the values in the same order to buildSignedQuery. That method puts
 * Time and Sign in front, stamps the current time and calls joinEncodedParams, which asks
 * computeSortedSign for an MD5 over the values sorted by key plus a fixed suffix. Passwords are
 * DES3-encrypted with the caller's master key before they enter the query, so the signature covers
 * the encrypted text.
 */
package com.lanmenix.utility;

import app.log.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class RequestBuilder {
    public static String buildAccountPasswordRequest(String accNum, String orderNum, String cardAccNum, String password, String masterKey) {
        return buildSignedQuery(new String[]{"AccNum", "OrderNum", "CardAccNum", "Password"}, accNum, orderNum, cardAccNum,
                CryptoUtils.encryptDes3(password, masterKey));
    }

    public static String buildTransferRequest(String outAccNum, String outCardAccNum, String outWalletNum, String inAccNum, String inCardAccNum, String password, String money, String masterKey) {
        return buildSignedQuery(new String[]{"OutAccNum", "OutCardAccNum", "OutWalletNum", "InAccNum", "InCardAccNum", "Money",
                "Password"},  outAccNum, outCardAccNum, outWalletNum, inAccNum, inCardAccNum, money, CryptoUtils.encryptDes3(password, masterKey));
    }

    public static String buildAccountOrderRequest(String accNum, String orderNum) {
        return buildSignedQuery(new String[]{"AccNum", "OrderNum"}, accNum, orderNum);
    }

    /**
     * Keys and values pair up only by position: the n-th value belongs to the n-th key. A builder
     * whose value order differs from its key order therefore sends wrong fields and a wrong sign.
     * With null keys the varargs array is empty, so the query holds just Time and Sign.
     */
    private static String buildSignedQuery(String[] paramKeys, String... paramValues) {
        String[] keysWithMeta;
        if (paramKeys == null) {
            keysWithMeta = new String[2];
        } else {
            // Keys are shifted two places right to leave slots 0 and 1 for Time and Sign.
            keysWithMeta = new String[paramKeys.length + 2];
            System.arraycopy(paramKeys, 0, keysWithMeta, 2, paramKeys.length);
        }
        keysWithMeta[0] = "Time";
        keysWithMeta[1] = "Sign";

        // Values get only one extra slot, for the time, because the sign is computed later rather
        // than passed in. From Sign onward, each value therefore sits one index behind its key.
        int valuesLength = paramValues.length + 1;
        String[] valuesWithTime = new String[valuesLength];
        valuesWithTime[0] = currentTimestamp();
        if (valuesLength > 1) {
            System.arraycopy(paramValues, 0, valuesWithTime, 1, paramValues.length);
        }

        StringBuilder encodedQuery = RequestBuilder.joinEncodedParams(keysWithMeta, valuesWithTime);
        // Drops the '&' that joinEncodedParams puts before the first pair. For example,
        // buildAccountRequest("123") yields Time=<timestamp>&Sign=<md5>&AccNum=123.
        encodedQuery.deleteCharAt(0);
        String query = encodedQuery.toString();
        // Logs the whole finished query, including every parameter value.
        Log.debug(query);
        return query;
    }

    public static String buildEvaluateRequest(String accNum, String orderNum, String mark, String evaluateContent) {
        return buildSignedQuery(new String[]{"AccNum", "OrderNum", "Mark", "EvaluateContent"},accNum, orderNum, mark, evaluateContent);
    }

    public static String buildScoreRequest(String messageNum, String score, String scoreContent) {
        return buildSignedQuery(new String[]{"MessageNum", "Score", "ScoreContent"},messageNum, score, scoreContent);
    }

    /**
     * Walks the keys and emits "&key=value" for each one. Index 0 takes the time value, index 1
     * takes the computed sign, and later indexes take paramValues[i - 1] to undo the one-slot
     * offset. Each value is URL-encoded as UTF-8; an UnsupportedEncodingException only prints a
     * stack trace and leaves that pair out.
     */
    private static StringBuilder joinEncodedParams(String[] paramKeys, String[] paramValues) {
        StringBuilder builder = new StringBuilder();

        String sortedSign = computeSortedSign(paramKeys, paramValues);
        for (int i = 0; i < paramKeys.length; ++i) {
            try {
                StringBuilder paramSeg;
                if (i == 0) {
                    paramSeg = new StringBuilder();
                    paramSeg.append("&");
                    paramSeg.append(paramKeys[i]);
                    paramSeg.append("=");
                    paramSeg.append(URLEncoder.encode(paramValues[i], "UTF-8"));
                } else if (i == 1) {
                    paramSeg = new StringBuilder();
                    paramSeg.append("&");
                    paramSeg.append(paramKeys[i]);
                    paramSeg.append("=");
                    paramSeg.append(URLEncoder.encode(sortedSign, "UTF-8"));
                } else {
                    paramSeg = new StringBuilder();
                    paramSeg.append("&");
                    paramSeg.append(paramKeys[i]);
                    paramSeg.append("=");
                    paramSeg.append(URLEncoder.encode(paramValues[i - 1], "UTF-8"));
                }

                builder.append(paramSeg.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return builder;
    }

    public static String buildMessageDetailRequest(String messageNum, String accNum) {
        return buildSignedQuery(new String[]{"AccNum", "MessageNum"},accNum, messageNum);
    }

    public static String buildMessageListRequest(String messageType, String accNum, String beginRecNum, String endRecNum, String allRecSum) {
        return buildSignedQuery(new String[]{"MessageType", "AccNum", "BeginRecNum", "EndRecNum", "AllRecSum"},messageType, accNum, beginRecNum, endRecNum, allRecSum);
    }

    public static String buildRecordListRequest(String accNum, String beginRecNum, String endRecNum) {
        return buildSignedQuery(new String[]{"AccNum", "BeginRecNum", "EndRecNum"},accNum, beginRecNum, endRecNum);
    }

    public static String buildBaseRequest() {
        // Passing null leaves an empty value array. The query is then just Time and Sign, where
        // the sign is the MD5 of the timestamp, a '|' and the suffix.
        return buildSignedQuery(null);
    }

    public static String buildMessageStatusRequest(String messageNum, String accNum) {
        return buildSignedQuery(new String[]{"AccNum", "MessageNum"},accNum, messageNum);
    }

    public static String buildRecordSumRequest(String accNum, String beginRecNum, String endRecNum, String allRecSum) {
        return buildSignedQuery(new String[]{"AccNum", "BeginRecNum", "EndRecNum", "AllRecSum"},accNum, beginRecNum, endRecNum, allRecSum);
    }

    public static String buildAccountRequest(String accNum) {
        return buildSignedQuery(new String[]{"AccNum"}, accNum);
    }

    public static String buildEmptyRequest() {
        return buildSignedQuery(null);
    }

    public static String buildCardAccountRequest(String accNum, String orderNum, String cardAccNum) {
        return buildSignedQuery(new String[]{"AccNum", "OrderNum", "CardAccNum"}, accNum, orderNum, cardAccNum);
    }

    public static String buildAccountInfoRequest(String accNum) {
        return buildSignedQuery(new String[]{"AccNum"}, accNum);
    }

    public static String buildUnparamRequest() {
        return buildSignedQuery(null);
    }

    public static String buildPlainRequest() {
        return buildSignedQuery(null);
    }

    /**
     * Rebuilds the key list without Sign so that it lines up index for index with paramValues,
     * with Time at 0. It sorts a copy of the keys in String order, then for each sorted key finds
     * its position in the unsorted list, fetches the value there and appends value plus '|'. For
     * example, keys Time, AccNum with values T, 123 sort to AccNum, Time and give "123|T|" before
     * the suffix is added and the whole string is MD5-hashed.
     */
    private static String computeSortedSign(String[] paramKeys, String[] paramValues) {
        int paramsSize = paramKeys.length - 1;
        String[] keysWithoutSign = new String[paramsSize];
        for (int i = 0; i < paramKeys.length; ++i) {
            if (i == 0) keysWithoutSign[i] = paramKeys[i];
            if (i > 1) keysWithoutSign[i - 1] = paramKeys[i];
        }

        String[] sortedStrings = new String[paramsSize];
        System.arraycopy(keysWithoutSign, 0, sortedStrings, 0, paramsSize);
        Arrays.sort(sortedStrings);

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paramsSize; ++i) {
            String key = sortedStrings[i];
            for (int j = 0; j < paramsSize; ++j) {
                // The first equal key wins, so a duplicated key name would contribute its first
                // value twice.
                if (key.equals(keysWithoutSign[j])) {
                    String value = paramValues[j];
                    builder.append(value + "|");
                    break;
                }
            }
        }

        // The fixed suffix follows the last '|' and is hashed with the values, but it never
        // appears in the query itself.
        builder.append("SIGN_SALT_PLACEHOLDER");
        String sign = builder.toString();
        return CryptoUtils.md5(sign);
    }

    /**
     * Produces a local time stamp in the default time zone: the year, then two-digit month, day,
     * 24-hour hour, minute and second. Calendar.MONTH is zero-based, hence the + 1, so month index
     * 2 becomes "03".
     */
    private static String currentTimestamp() {
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        return "" + year
                + String.format(Locale.CHINA, "%02d", month)
                + String.format(Locale.CHINA, "%02d", day)
                + String.format(Locale.CHINA, "%02d", hour)
                + String.format(Locale.CHINA, "%02d", min)
                + String.format(Locale.CHINA, "%02d", sec);
    }

    public static String buildDoneRequest(String messageNum, String accNum, String doneContent) {
        return RequestBuilder.buildSignedQuery(new String[]{"MessageNum", "AccNum", "DoneContent"}, messageNum, accNum, doneContent);
    }

    public static String buildQueryRequest(String accNum, String queryCondition, String beginRecNum, String endRecNum, String allRecSum) {
        return buildSignedQuery(new String[]{"AccNum", "QueryCondition", "BeginRecNum", "EndRecNum", "AllRecSum"}, accNum, queryCondition, beginRecNum, endRecNum, allRecSum);
    }

    public static String buildPublishRequest(String messageType, String messageCategory, String pic, String voice, String content, String isAnonymous, String publishAccNum) {
        return buildSignedQuery(new String[]{"MessageType", "MessageCategory", "Pic", "Voice", "Content", "IsAnonymous", "PublishAccNum"}, messageType, messageCategory, pic, voice, content, isAnonymous, publishAccNum);
    }
}

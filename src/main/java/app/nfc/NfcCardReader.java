/*
 * Reads the tag from an NFC intent, classifies it as IsoDep or MifareClassic, and stores its UID
 * as uppercase hex in static fields shared by all instances. readCard returns false and keeps the
 * previous values when the intent has no tag or the tag supports neither technology.
 */
package app.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;

import java.util.Arrays;
import java.util.List;

/**
 * 从 NFC 意图中读取校园卡：支持 IsoDep 与 MifareClassic，记录卡号（UID 十六进制）和卡类型。
 * 最近一次读到的结果保存在静态字段中，供 JsonBuilder.accountJson() 读取。
 */
public class NfcCardReader {
    private static String lastCardId = "";
    private static String lastCardType = "";

    private final Intent intent;

    public NfcCardReader(Activity activity, Intent intent) {
        this.intent = intent;
    }

    public boolean readCard() {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return false;
        }
        List<String> techs = Arrays.asList(tag.getTechList());
        String type;
        // IsoDep is chosen when a tag reports both technologies.
        if (techs.contains(IsoDep.class.getName())) {
            type = "IsoDep";
        } else if (techs.contains(MifareClassic.class.getName())) {
            type = "MifareClassic";
        } else {
            return false;
        }
        StringBuilder id = new StringBuilder();
        for (byte b : tag.getId()) {
            // Each byte becomes two hex digits. Example: bytes 0x04 and 0xA1 give "04A1".
            id.append(String.format("%02X", b & 0xff));
        }
        // Both fields are written under the class lock, which the static synchronized getters also
        // use. A reader therefore never pairs one card's id with another card's type.
        synchronized (NfcCardReader.class) {
            lastCardId = id.toString();
            lastCardType = type;
        }
        return true;
    }

    public static synchronized String getCardId() {
        return lastCardId;
    }

    public static synchronized String getCardType() {
        return lastCardType;
    }
}

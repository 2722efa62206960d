// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 入口：b(activity).a(类型, ...) 得到选项链 k；e(data) 取回选中的图片 */
public class a_2 {
    final Activity activity;

    private a_2(Activity activity) {
        this.activity = activity;
    }

    public static a_2 b(Activity activity) {
        return new a_2(activity);
    }

    public k a(Set<b_2> types, boolean typeExclusive) {
        return new k(this, types, typeExclusive);
    }

    public static List<Uri> e(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}

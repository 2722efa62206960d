// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.m;

import android.content.Context;

import c.g.a.b_2;
import c.g.a.n.a.c_2;
import c.g.a.n.a.d_2;

import java.util.Set;

/** 选图过滤器：a() 管哪些类型，b() 返回不可选的原因（可选时为 null） */
public abstract class a_2 {
    protected abstract Set<b_2> a();

    public abstract c_2 b(Context context, d_2 item);

    /** 该条目的类型是否归本过滤器管 */
    protected boolean c(Context context, d_2 item) {
        for (b_2 type : a()) {
            if (type.mimeType.equals(item.mimeType)) return true;
        }
        return false;
    }
}

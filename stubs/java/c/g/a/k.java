// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a;

import android.content.Intent;

import java.util.Set;

/** 选项链：只有选图数量影响结果，其余选项不做记录；f(requestCode) 交给系统的选图界面 */
public class k {
    private final a_2 matisse;
    private final Set<b_2> types;
    private int maxSelectable = 1;

    k(a_2 matisse, Set<b_2> types, boolean typeExclusive) {
        this.matisse = matisse;
        this.types = types;
    }

    public k e(boolean countable) { return this; }

    public k c(boolean capture) { return this; }

    public k d(c.g.a.n.a.b_2 strategy) { return this; }

    public k j(int maxSelectable) { this.maxSelectable = maxSelectable; return this; }

    public k a(c.g.a.m.a_2 filter) { return this; }

    public k g(int size) { return this; }

    public k l(int orientation) { return this; }

    public k o(float scale) { return this; }

    public k h(c.g.a.l.a_2 engine) { return this; }

    public k n(c.g.a.o.c_2 listener) { return this; }

    public k k(boolean enable) { return this; }

    public k i(int maxSize) { return this; }

    public k b(boolean autoHide) { return this; }

    public k m(c.g.a.o.a_2 listener) { return this; }

    /** 打开系统选图，结果回到调用的 Activity 的 onActivityResult */
    public void f(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = new String[types.size()];
        int i = 0;
        for (b_2 t : types) mimeTypes[i++] = t.mimeType;
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (maxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}

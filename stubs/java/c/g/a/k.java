// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** 选项链：记下各项选项，f(requestCode) 交给系统的选图界面 */
public class k {
    private final a_2 matisse;
    private final Set<b_2> types;
    private final boolean typeExclusive;
    private final List<c.g.a.m.a_2> filters = new ArrayList<>();
    private boolean countable;
    private boolean capture;
    private c.g.a.n.a.b_2 captureStrategy;
    private int maxSelectable = 1;
    private int gridExpectedSize;
    private int orientation;
    private float thumbnailScale;
    private c.g.a.l.a_2 imageEngine;
    private c.g.a.o.c_2 onSelectedListener;
    private boolean originalEnable;
    private int originalMaxSize;
    private boolean autoHideToolbar;
    private c.g.a.o.a_2 onCheckedListener;

    k(a_2 matisse, Set<b_2> types, boolean typeExclusive) {
        this.matisse = matisse;
        this.types = types;
        this.typeExclusive = typeExclusive;
    }

    public k e(boolean countable) { this.countable = countable; return this; }

    public k c(boolean capture) { this.capture = capture; return this; }

    public k d(c.g.a.n.a.b_2 strategy) { captureStrategy = strategy; return this; }

    public k j(int maxSelectable) { this.maxSelectable = maxSelectable; return this; }

    public k a(c.g.a.m.a_2 filter) { filters.add(filter); return this; }

    public k g(int size) { gridExpectedSize = size; return this; }

    public k l(int orientation) { this.orientation = orientation; return this; }

    public k o(float scale) { thumbnailScale = scale; return this; }

    public k h(c.g.a.l.a_2 engine) { imageEngine = engine; return this; }

    public k n(c.g.a.o.c_2 listener) { onSelectedListener = listener; return this; }

    public k k(boolean enable) { originalEnable = enable; return this; }

    public k i(int maxSize) { originalMaxSize = maxSize; return this; }

    public k b(boolean autoHide) { autoHideToolbar = autoHide; return this; }

    public k m(c.g.a.o.a_2 listener) { onCheckedListener = listener; return this; }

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

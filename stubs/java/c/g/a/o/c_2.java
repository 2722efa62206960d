// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.o;

import android.net.Uri;

import java.util.List;

/** 选中变化 */
public interface c_2 {
    void a(List<Uri> uriList, List<String> pathList);
}

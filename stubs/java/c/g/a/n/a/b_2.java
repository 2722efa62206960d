// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.n.a;

/** 拍照保存方式：是否公共目录、FileProvider 授权名、子目录 */
public class b_2 {
    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public b_2(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}

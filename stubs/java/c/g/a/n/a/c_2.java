// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.n.a;

/** 不可选的原因；form 1 为对话框 */
public class c_2 {
    public final int form;
    public final String message;

    public c_2(int form, String message) {
        this.form = form;
        this.message = message;
    }
}

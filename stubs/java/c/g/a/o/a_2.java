// Stand-in for the Matisse image picker (obfuscated as c.g.a), written for this app.
package c.g.a.o;

/** 原图勾选变化 */
public interface a_2 {
    void a(boolean isChecked);
}

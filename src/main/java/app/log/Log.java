/*
 * Static debug logger that writes nothing until configure sets a non-empty tag.
 */
package app.log;

/**
 * 调试日志：configure 传入的标签为空时不输出。
 */
public final class Log {
    private static String tag = "";

    private Log() {
    }

    public static void configure(String logTag) {
        tag = logTag == null ? "" : logTag;
    }

    public static void debug(String message) {
        if (!tag.isEmpty()) {
            // String.valueOf prints a null message as "null".
            android.util.Log.d(tag, String.valueOf(message));
        }
    }
}

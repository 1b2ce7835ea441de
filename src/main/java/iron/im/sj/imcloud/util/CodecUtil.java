/*
 * Picks how many bytes, from 1 to 4, an unsigned length field needs, through one lazily created
 * shared instance.
 */
package iron.im.sj.imcloud.util;

/**
 * 编解码工具
 */
public class CodecUtil {
    private static volatile CodecUtil instance = null;

    private CodecUtil() {
    }

    public static CodecUtil getInstance() {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads, and the second check inside the lock stops two threads from both
        // constructing one.
        if (instance == null) {
            synchronized (CodecUtil.class) {
                if (instance == null) {
                    instance = new CodecUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 计算数值需要的字节数(1~4)
     * Returns 1 for values up to 0xFF (0 included), 2 up to 0xFFFF, 3 up to 0xFFFFFF and 4 for
     * anything larger, so the result always fits the two length bits of the base header.
     */
    public int calcValueBytes(long v) {
        // Negative values also pass this first test and give 1.
        if (v <= 0xFFL) {
            return 1;
        } else if (v <= 0xFFFFL) {
            return 2;
        } else if (v <= 0xFFFFFFL) {
            return 3;
        }
        return 4;
    }
}

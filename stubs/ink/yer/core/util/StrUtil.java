// Stand-in for the maker's ink.yer utility library, which cannot be had here: only what this
// project calls, handed on to Spring's StringUtils.
package ink.yer.core.util;

import org.springframework.util.StringUtils;

public class StrUtil {

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return !StringUtils.hasText(str);
    }
}

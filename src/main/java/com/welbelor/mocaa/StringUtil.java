/*
 * Returns its argument, or an empty string when given null.
 */
package com.welbelor.mocaa;

class StringUtil {
    static String nullToEmpty(String str) {
        return (str != null) ? str : "";
    }
}

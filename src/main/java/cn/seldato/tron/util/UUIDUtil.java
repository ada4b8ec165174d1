/*
 * Returns a new random version 4 UUID as its hyphenated text form.
 */
package cn.seldato.tron.util;

import java.util.UUID;

public class UUIDUtil {

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }
}

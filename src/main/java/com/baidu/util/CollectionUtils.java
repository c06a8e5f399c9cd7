package com.baidu.util;

import java.util.Collection;

/**
 * Collection checks shared by the music SDK models.
 */
public class CollectionUtils {

    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        // Null is checked first, so isEmpty is never called on a null collection.
        return collection == null || collection.isEmpty();
    }
}

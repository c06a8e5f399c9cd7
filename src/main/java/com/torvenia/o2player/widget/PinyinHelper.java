package com.torvenia.o2player.widget;

import android.icu.text.Transliterator;
import android.os.Build;

/**
 * Spells Chinese characters in Latin letters (pinyin without tone marks) so that names can be
 * sorted and indexed by letter. Other text is returned as it is. The conversion uses the
 * platform's transliterator, present from Android 10; on older systems text is left unchanged.
 */
public class PinyinHelper {
    private static PinyinHelper instance;
    private Transliterator transliterator;

    private PinyinHelper() {
        // android.icu.text.Transliterator exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            // "Han-Latin" spells Han characters with tone marks, and "Latin-ASCII" then strips the
            // marks. For example, 北京 becomes "bei jing".
            transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
        }
    }

    /**
     * Synchronized so that only one instance is ever built, even when several threads ask at once.
     */
    public static synchronized PinyinHelper getInstance() {
        if (instance == null) {
            instance = new PinyinHelper();
        }
        return instance;
    }

    public String toPinyin(String text) {
        if (text == null || transliterator == null) {
            return text;
        }
        return transliterator.transliterate(text);
    }
}

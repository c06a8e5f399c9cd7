package com.veltarex.widget;

public final class R {
    public static final class Id {
        public static final int search_edit = 2131624465;
        public static final int cancel_btn = 2131624464;
    }
    public static final class Layout {
        public static final int widget_searchbar_edit = 2130968718;
    }
}

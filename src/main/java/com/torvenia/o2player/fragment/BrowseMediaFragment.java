/*
 * Hosts album browsing and swaps in one content fragment per album. A weak static reference tracks
 * the most recently constructed instance, so getInstance can reuse it until the instance is
 * garbage-collected. showAlbum builds a transaction that puts a grid or list media fragment, bound
 * to the album, into main_fragment_content.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvenia.o2player.R;
import com.torvenia.o2player.model.Album;

import java.lang.ref.WeakReference;

public class BrowseMediaFragment extends Fragment {
    private View rootView;

    /**
     * 保留对当前fragment的弱引用，防止内存泄露
     */
    private static WeakReference<BrowseMediaFragment> instance;

    /**
     * Every construction overwrites the static reference, including one made by the framework.
     * getInstance therefore returns the most recent instance that is still reachable.
     */
    public BrowseMediaFragment() {
        c(true);

        // 强制更新
        instance = new WeakReference<>(this);
    }

    /**
     * 获取当前实例
     */
    public synchronized static BrowseMediaFragment getInstance() {

        // 如果已经有实例,重用
        if (instance != null && instance.get() != null)
            return instance.get();

        return new BrowseMediaFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_browse_media, container, false);
        return rootView;
    }

    public void showAlbum(FragmentActivity activity, Album album) {
        com.valdanor.util.Verify.check(activity);

        // 将当前显示的内容替换为新的
        FragmentTransaction transaction = activity.f().a();


        MediaFragment contentFragment;
        // type and albumId must be non-null because equalsIgnoreCase is called on them. A type of
        // "moco" or "MOCO" picks the grid view, and any other type picks the list view; an albumId
        // of "Root" skips the two calls below.
        if (album.type.equalsIgnoreCase("MOCO")) {
            contentFragment = new GridViewMediaFragment();
        } else {
            contentFragment = new ListViewMediaFragment();
        }
        com.valdanor.util.Verify.check(contentFragment);

        // 绑定业务对象到Fragment
        contentFragment.setAlbum(album);
        transaction.b(R.id.main_fragment_content, contentFragment);

        // 非根节点时设置过渡动画并加入回退栈
        if (!album.albumId.equalsIgnoreCase("root")) {
            transaction.a(4099);
            transaction.a((String) null);
        }
        transaction.a();
    }


    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }
}

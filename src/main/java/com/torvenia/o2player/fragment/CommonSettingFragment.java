/*
 * Renders the general settings page, which has two buttons. District setting asks the hosting
 * CommonSettingActivity to play its enter transition. Clear cache deletes the files under the
 * app's external cache, cache, databases, shared_prefs and files directories, then shows a success
 * toast. Deletion removes files only and keeps every directory in place.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.CommonSettingActivity;
import com.valdanor.common.Assertions;

import java.io.File;

public class CommonSettingFragment extends Fragment implements View.OnClickListener {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_common_setting, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((CommonSettingActivity) getActivity()).setHeaderTitle(R.string.common_setting);
        // Listeners are set here rather than in onCreateView because the header title also needs
        // the attached activity, cast to CommonSettingActivity.
        rootView.findViewById(R.id.btn_district_setting).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear_cache).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_district_setting:

                ((CommonSettingActivity) getActivity()).playEnterTransition();
                break;
            case R.id.btn_clear_cache:
                clearCache();
                break;


            default:
                break;
        }
    }
    private void clearCache(){
        // 清除getExternalCacheDir所指向的外部缓存目录

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ||!Environment.isExternalStorageRemovable()){

            final File extCacheDir = getActivity().getExternalCacheDir();
            //getExternalCacheDir()有可能获取为null，导致NullPointerException(NPE)
            if(null==extCacheDir){
                // A null external cache directory ends the method here, so none of the internal
                // directories are cleared and no toast is shown.
                return;
            }
            if(extCacheDir.isDirectory()){

                deleteFiles(extCacheDir);
            }
        }

        //清除本程序下面的cache目录
        deleteFiles(getActivity().getCacheDir());

        //清除本程序下面的databases目录
        deleteFiles(new File("/data/data/" + getActivity().getPackageName() + "/databases"));

        //清除本程序下面的SharedPreference目录
        deleteFiles(new File("/data/data/" + getActivity().getPackageName() + "/shared_prefs"));

        //清除本程序下面的files目录
        deleteFiles(getActivity().getFilesDir());

        // Shown whatever the individual delete calls returned.
        Toast.makeText(getActivity(),R.string.cache_clear_success,Toast.LENGTH_SHORT).show();

    }

    /**
     * 删除某个目录下的文件
     */
    private void deleteFiles(File directory) {
        Assertions.assertNotNull(directory);
        // A missing path, or a path that is a plain file, is left untouched.
        if (directory.exists() && directory.isDirectory()) {
            // Subdirectories are emptied recursively but kept, as the object cache keeps writing
            // into its "Obj" folder; delete results are ignored.
            for (File f : directory.listFiles()) {
                if (f.isDirectory()) {
                    deleteFiles(f);
                } else {
                    f.delete();
                }
            }
        }
    }
}

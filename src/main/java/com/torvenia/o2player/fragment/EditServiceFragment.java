/*
 * Lists the configured music services and keeps them refreshed. onCreateView builds the adapter
 * and the item click listener. Each time p runs, it shows a loading dialog and posts a wait task
 * if the list is still empty, and it always posts a refresh task through TaskRunner.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.widget.LoadingDialog;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.util.TaskRunner;

public class EditServiceFragment extends Fragment {

    private ListView listView;
    ServiceListAdapter adapter;

    public EditServiceFragment() {

    }

    /**
     * 强制刷新配置的服务
     */
    final void refreshService() {

        TaskRunner.post(new RefreshServiceTask(this, "RefreshService"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 修改Title
        View view = inflater.inflate(R.layout.fragment_edit_service, container, false);
        listView = (ListView) view.findViewById(R.id.service_list_view);
        O2FontTextView title=(O2FontTextView) view.findViewById(R.id.text_title);
        title.setText("配置音乐服务");

        listView = (ListView) view.findViewById(R.id.service_list_view);
        adapter = new ServiceListAdapter(this, g());

        com.valdanor.util.Verify.check(com.torvenia.o2player.model.PlayerDevice.getServices());
        listView.setAdapter(adapter);

        // 列表项点击响应
        listView.setOnItemClickListener(new ServiceItemClickListener(this));
        return view;
    }


    @Override
    public void p() {
        super.p();


        // 如果服务数目为0,显示等待提示
        if (adapter.getCount() == 0) {
            LoadingDialog.create(g()).show();
            TaskRunner.post(new ServiceWaitTask(this), 250L);
        }

        // 强制刷新配置的服务
        refreshService();
    }

}

/*
 * Lists provinces read from the bundled cities.txt asset and, on a tap, passes the chosen province
 * to CountryListActivity and LocationManager and asks the activity to show that entry's cities.
 * The asset is a JSON array parsed with Gson into CityBean objects, one list row per bean, so the
 * same province can appear twice if two beans carry it. provinceNames and cities share indexes.
 * The adapter is installed in onActivityCreated before loadCities starts, because the load's
 * callback notifies it.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.CountryListActivity;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.gson.CityBean;
import com.valdanor.common.TaskHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProvinceListFragment extends Fragment implements AdapterView.OnItemClickListener{
    private View rootView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Parsed asset contents; null until a load succeeds, and indexed like provinceNames.
     */
    private List<CityBean> cities;
    private List<String> provinceNames;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so getCount returns 0 before the asset has been read.
        provinceNames = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_listview_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupAdapter();
        loadCities();
    }

    private void setupAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return provinceNames.size();
            }
            @Override
            public Object getItem(int position) {
                // Rows carry no item object; onItemClick works from the position instead.
                return null;
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null){
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.district_item, null, false);
                }
                CountryListActivity.ViewHolder holder = getViewHolder(convertView);
                holder.nameView.setText(provinceNames.get(position));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Caches the row's views in its tag so recycled rows skip findViewById; arrowView is looked up
     * but not set in this fragment.
     */
    private CountryListActivity.ViewHolder getViewHolder(View convertView) {
        CountryListActivity.ViewHolder holder;
        if(convertView.getTag() == null){
            holder = new CountryListActivity.ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(holder);
        } else {
            holder = (CountryListActivity.ViewHolder) convertView.getTag();
        }
        return holder;
    }

    private void loadCities() {
        TaskHelper.execute(new TaskHelper.Task() {
            private final List<String> loadedNames = new ArrayList<>();

            @Override
            public void run2() {
                // The asset is copied 1024 bytes at a time until read returns -1, then
                // output.toString() decodes it with the platform default charset.
                byte[] buffer = new byte[1024];
                int length;
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(getActivity().getAssets().open("cities.txt"));
                    while ((length = bufferedInputStream.read(buffer)) > -1) {
                        output.write(buffer, 0, length);
                    }
                    // The text goes through JSONArray and back to a string before Gson, so a
                    // malformed file throws here.
                    JSONArray jsonArray = new JSONArray(output.toString());
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<CityBean>>(){}.getType();
                    cities = gson.fromJson(jsonArray.toString(), type);
                    // loadedNames gets one entry per CityBean, in the same order, and is later
                    // copied into provinceNames. onItemClick depends on this to index cities with
                    // the same position.
                    if(cities != null){
                        for (CityBean city : cities) {
                            loadedNames.add(city.getProvince());
                        }
                    }
                } catch (Exception e) {
                    // A failure is only printed; a parse error leaves cities null and loadedNames
                    // empty, so no rows appear.
                    e.printStackTrace();
                } finally {
                    // Only the asset stream needs closing; output is held in memory.
                    if(bufferedInputStream != null){
                        try {
                            bufferedInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                // A second task is queued so the adapter is notified from its onError callback.
                // provinceNames is filled from the names collected by the first task, in the same
                // callback that refreshes the adapter.
                TaskHelper.execute(new TaskHelper.EmptyTask() {
                    @Override
                    public void onError(Exception exception) {
                        provinceNames.clear();
                        provinceNames.addAll(loadedNames);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The host is cast to CountryListActivity, and the same position selects both the province
        // name and its CityBean.
        CountryListActivity countryListActivity = (CountryListActivity) getActivity();
        countryListActivity.setCurrentCountryName(provinceNames.get(position));
        LocationManager.getLocation().setProvince(provinceNames.get(position));
        countryListActivity.showCityList(cities.get(position));
    }
}

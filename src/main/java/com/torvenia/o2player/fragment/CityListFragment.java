/*
 * Lists the cities of one province inside CountryListActivity, reading the province from the
 * "CityBean" parcelable in the arguments. Tapping a city updates the activity's header name when
 * needed, stores the city in LocationManager's shared location and asks the activity to show that
 * city's districts. Rows use the district_item layout and the activity's ViewHolder.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.CountryListActivity;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.gson.CityBean;

import java.util.List;

public class CityListFragment extends Fragment {

    private CityBean cityBean;
    private ListView listView;
    private CountryListActivity activity;
    private BaseAdapter adapter;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment only works when hosted by CountryListActivity.
        activity = (CountryListActivity) getActivity();
        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is added; with no arguments getArguments
        // returns null and this line throws.
        cityBean = bundle.getParcelable("CityBean");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.comment_listview_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initAdapter();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                List<CityBean.CityEntity> list = cityBean.getCity();

                // The header becomes "province city" only when the names differ; for a city named
                // the same as its province, the header keeps its current text instead of showing
                // the name twice.
                if (!cityBean.getProvince().equals(list.get(position).getCity())) {

                    activity.setCurrentCountryName(cityBean.getProvince() + " " + list.get(position).getCity());
                }

                // Written into the shared location before moving on, so the district step and the
                // later server sync see this city.
                LocationManager.getLocation().setCity(list.get(position).getCity());

                activity.showDistrictList(list.get(position));

            }

        });

    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A missing bean or city list gives an empty list, so getView and the click
                // handler are never called with an index.
                return (cityBean == null || cityBean.getCity() == null) ? 0 : cityBean.getCity().size();
            }

            @Override
            public Object getItem(int position) {
                // No item objects are exposed; the click handler reads the city straight from
                // cityBean by position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Recycled rows are reused; only a new row is inflated, and its holder comes from
                // the activity.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.district_item, null, false);
                }


                CountryListActivity.ViewHolder holder = activity.getViewHolder(convertView);
                holder.nameView.setText(cityBean.getCity().get(position).getCity());
                return convertView;
            }

        };

        listView.setAdapter(adapter);
    }
}

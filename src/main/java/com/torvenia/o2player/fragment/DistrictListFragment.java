/*
 * Last step of the region picker inside CountryListActivity: it lists the districts of one city,
 * read from the "CityEntity" parcelable in the arguments. Tapping a district writes it into
 * LocationManager's shared location and syncs the whole location to the server. On success the
 * location goes back to the caller as the "LoacationInfo" extra with result -1 and the host
 * activity finishes. On failure a toast is shown and the list stays open. Rows reuse the
 * district_item layout with the arrow hidden, because there is no deeper level to open.
 */
package com.torvenia.o2player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.CountryListActivity;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.gson.CityBean;

import java.util.List;

import org.json.JSONObject;

public class DistrictListFragment extends Fragment {
    private CountryListActivity activity;
    private List<CityBean.CityEntity.DistrictEntity> districts;
    private ListView listView;
    private BaseAdapter adapter;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment only works when hosted by CountryListActivity.
        activity = (CountryListActivity) getActivity();

        Bundle bundle = getArguments();
        CityBean.CityEntity cityEntity = bundle.getParcelable("CityEntity");

        // A missing entity leaves districts null, which getCount turns into an empty list.
        if (cityEntity != null) {

            districts = cityEntity.getDistrict();
        }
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

                // Set before the sync so that both the uploaded and the returned location include
                // the district; it stays set even if the sync fails.
                LocationManager.getLocation().setDistrict(districts.get(position).getDistrict());
                new LocationManager().syncRegionToServer(getActivity(), new Callback() {
                    @Override
                    public void handleInput(Object obj) {
                        // handleInput carries the server's JSON on success and handleResult
                        // carries the exception; the casts rely on that split.
                        onSuccess((JSONObject) obj);
                    }

                    @Override
                    public void handleResult(Object obj) {
                        onFailure((Exception) obj);
                    }

                    public void onSuccess(JSONObject json) {


                        Intent intent = new Intent();

                        intent.putExtra("LoacationInfo", LocationManager.getLocation());

                        // -1 is Activity.RESULT_OK; the whole shared location, including country,
                        // city and district, goes back in the intent.
                        getActivity().setResult(-1, intent);
                        getActivity().finish();
                    }

                    public void onFailure(final Exception exception) {


                        // Failure only informs the user; no result is set and the activity stays
                        // open, so the user can tap again.
                        Toast.makeText(getActivity(), getResources().getString(R.string.syn_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Null districts give zero rows, so getView and the click handler never index into
                // a null list.
                return districts != null ? districts.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                // No item objects are exposed; the click handler reads the district from the list
                // by position.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.district_item, null, false);
                }

                CountryListActivity.ViewHolder holder = activity.getViewHolder(convertView);
                holder.nameView.setText(districts.get(position).getDistrict());
                // Hidden with INVISIBLE rather than GONE, so the name keeps the same layout as
                // rows that show an arrow.
                holder.arrowView.setVisibility(View.INVISIBLE);
                return convertView;
            }

        };

        listView.setAdapter(adapter);
    }
}

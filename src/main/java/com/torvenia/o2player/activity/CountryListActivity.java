package com.torvenia.o2player.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.fragment.CityListFragment;
import com.torvenia.o2player.fragment.CountryListFragment;
import com.torvenia.o2player.fragment.DistrictListFragment;
import com.torvenia.o2player.fragment.ProvinceListFragment;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.CityBean;

/**
 * Region picker opened by DistrictSettingFragment. An MP01 device picks province, city and
 * district in turn (ProvinceListFragment, CityListFragment, DistrictListFragment); other devices
 * pick a country (CountryListFragment). The last fragment syncs the region and finishes this
 * activity with RESULT_OK.
 */
public class CountryListActivity extends BaseTitleActivity {

    /**
     * Row views of the district_item layout, kept in the row's tag.
     */
    public static class ViewHolder {
        public TextView nameView;
        public ImageView arrowView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonVisible(false);
        setTitleText(R.string.district_set);
        // The fragments take the content frame directly, so the loading view is hidden here.
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Done only on first creation, because the restored back stack already holds the levels
        // picked so far.
        if (savedInstanceState == null) {
            Device device = DeviceManager.getSelectedDevice();
            // Without a selected device the country list is shown.
            Fragment first = device != null && Device.isMp01(device)
                    ? new ProvinceListFragment() : new CountryListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_view, first).commit();
        }
    }

    /**
     * Shows the place picked so far in the title.
     */
    public void setCurrentCountryName(String name) {
        setTitleText(name);
    }

    public void showCityList(CityBean province) {
        Bundle args = new Bundle();
        args.putParcelable("CityBean", province);
        showNext(new CityListFragment(), args);
    }

    public void showDistrictList(CityBean.CityEntity city) {
        Bundle args = new Bundle();
        args.putParcelable("CityEntity", city);
        showNext(new DistrictListFragment(), args);
    }

    /**
     * Puts the next level over the current one; Back returns to the previous level.
     */
    private void showNext(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // Each level goes on the back stack, so Back steps back one level at a time, e.g. district
        // to city to province.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * Caches the row's views in its tag, so a recycled row skips findViewById.
     */
    public ViewHolder getViewHolder(View convertView) {
        // A row without a tag gets its holder built once, and later calls reuse it. The row must
        // come from district_item, or both views are null.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
            convertView.setTag(holder);
        }
        return holder;
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        // Back pops one picker level, and leaves the activity only from the first level.
        onBackPressed();
    }
}

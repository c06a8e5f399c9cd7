/*
 * Alphabetical country picker with a letter side bar. initViews builds one TrackInfo for each ISO
 * country code: the localized name goes into uri, the index letter or "#" into albumArt, the
 * locale's language into serviceId and the country code into serviceName. It then sorts the list
 * with ItemComparator and hands it to IndexedListAdapter. Touching a side-bar letter jumps to the
 * adapter's first row for that letter. Tapping a row copies those fields into LocationManager's
 * shared location and syncs it to the server; on success the location goes back as the
 * "LoacationInfo" extra with result -1 and the activity finishes, while on failure a toast is
 * shown. The fragment also implements SectionIndexer over its own list.
 */
package com.torvenia.o2player.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.manager.LocationManager;
import com.torvenia.o2player.model.gson.CityBean;
import com.torvenia.o2player.widget.ItemComparator;
import com.torvenia.o2player.widget.IndexedListAdapter;
import com.torvenia.o2player.widget.PinyinHelper;
import com.torvenia.o2player.widget.SideBar;
import com.torvenia.o2player.widget.TrackInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CountryListFragment extends Fragment implements SectionIndexer {


    private View rootView;
    private ListView listView;
    private SideBar sideBar;
    private TextView dialogText;
    private IndexedListAdapter adapter;
    private int selectedPosition = -1;
    private PinyinHelper pinyinHelper;
    private List<TrackInfo> countryItems;
    private TextView emptyText;


    private ItemComparator countryComparator;
    List<CityBean> cities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that initViews, called from onCreateView, has lists to fill.
        countryItems = new ArrayList<>();
        cities = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_country_list, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {

        emptyText = (TextView) rootView.findViewById(R.id.title_layout_no_friends);
        pinyinHelper = PinyinHelper.getInstance();
        countryComparator = new ItemComparator();
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        dialogText = (TextView) rootView.findViewById(R.id.dialog);
        sideBar.setTextView(dialogText);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                // -1 means no country starts with the touched letter, so the list keeps its
                // current scroll position.
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });
        listView = (ListView) rootView.findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                // Ignores taps at positions outside the list, such as a header or footer.
                if (countryItems == null || countryItems.size() <= position) {
                    return;
                }

                TrackInfo cityEntity = countryItems.get(position);

               // Field mapping from buildCountryList: serviceId holds the language, serviceName
               // the country code and uri the display name.
               LocationManager.getLocation().setLang(cityEntity.getServiceId());
                LocationManager.getLocation().setRegion(cityEntity.getServiceName());

                LocationManager.getLocation().setCountryName(cityEntity.getUri());

                // handleInput carries the server's JSON on success and handleResult carries the
                // exception on failure; the casts depend on that split.
                new LocationManager().syncRegionToServer(getActivity(), new Callback() {
                    @Override
                    public void handleInput(Object obj) {
                        onSuccess((JSONObject) obj);
                    }

                    @Override
                    public void handleResult(Object obj) {
                        onFailure((Exception) obj);
                    }

                    public void onSuccess(JSONObject json) {


                        Intent intent = new Intent();

                        intent.putExtra("LoacationInfo", LocationManager.getLocation());

                        // -1 is Activity.RESULT_OK, so the caller reads the location from the
                        // returned intent.
                        getActivity().setResult(-1, intent);
                        getActivity().finish();
                    }

                    public void onFailure(final Exception exception) {


                        // On failure the picker stays open, but the fields written above remain
                        // set in the shared location.
                        Toast.makeText(getActivity(), getResources().getString(R.string.syn_fail), Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });


        // Two-letter ISO 3166 codes; the list is rebuilt from scratch each time the view is
        // created.
        String[] countries = Locale.getISOCountries();
        countryItems.clear();
        countryItems.addAll(buildCountryList(countries));
        Collections.sort(countryItems, countryComparator);


        adapter = new IndexedListAdapter(getActivity(), countryItems);
        listView.setAdapter(adapter);



    }

    private List<TrackInfo> buildCountryList(String[] countries)

    {
        List<TrackInfo> list = new ArrayList<TrackInfo>();
        for (int i = 0; i < countries.length; i++) {
            String code = countries[i];
            Locale locale = new Locale("", code);
            // The display name follows the device's default locale, so names, initials and sort
            // order change with the system language.
            String name = locale.getDisplayCountry();
            String language = locale.getLanguage();
            String countryCode = locale.getCountry();


            // The index letter is the first character of the name's pinyin, upper-cased; for
            // example, a name whose pinyin starts with "f" is put under "F".
            String initial = pinyinHelper.toPinyin(name).substring(0, 1).toUpperCase();

            TrackInfo country = new TrackInfo();
            country.setUri(name);


            if (initial.matches("[A-Z]")) {
                country.setAlbumArt(initial.toUpperCase());
            } else {
                // Everything that is not a letter goes to the '#' bucket
                country.setAlbumArt("#");
            }
            country.setServiceId(language);
            country.setServiceName(countryCode);
            list.add(country);
        }
        return list;
    }


    @Override
    public Object[] getSections() {
        // No section objects are exposed; sections are identified only by character codes.
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the bucket letter's character code, for example 67 for "C", which is the value
        // getPositionForSection expects back.
        return countryItems.get(position).getAlbumArt().charAt(0);
    }

    @Override
    public int getPositionForSection(int i) {
        // A linear scan that returns the first match, so it finds a letter's first row only
        // because the list was sorted by bucket.
        for (int j = 0; j < countryItems.size(); j++) {
            if (countryItems.get(j).getAlbumArt().toUpperCase().charAt(0) == i) {
                return j;
            }
        }

        return -1;
    }
}

/*
 * Searches points of interest in the host map activity's city through AMap's PoiSearch and lists
 * the hits. onCreateView inflates the layout and wires the input and list, and onActivityCreated
 * then builds the search with an empty keyword and sends it. Each edit of the field puts a new
 * query on the same PoiSearch and resends it. Results come back to onPoiSearched and feed the
 * adapter, and tapping a hit hands it to the host activity.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.meltatec.CPC.R;
import com.meltatec.CPC.activity.MapViewActivity;
import com.meltatec.CPC.utlis.KeyboardUtils;

import app.adapter.PoiResultAdapter;

import java.util.List;

public class SearchFragment extends Fragment implements PoiSearch.OnPoiSearchListener {

    /**
     * Supplies the city code for every query and receives the tapped result; onActivityCreated
     * resets it to the actual host.
     */
    public MapViewActivity mapActivity;
    public View rootView;
    public RecyclerView recyclerView;
    public EditText searchInput;
    public PoiSearch poiSearch;
    public PoiSearch.Query query;
    public List<PoiItem> poiItems;
    public PoiResultAdapter adapter;

    /**
     * Casts the context, so anything other than a MapViewActivity throws ClassCastException here.
     */
    public static SearchFragment newInstance(Context context) {
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setMapActivity((MapViewActivity) context);
        return searchFragment;
    }

    public void setMapActivity(MapViewActivity activity) {
        mapActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity, also for a fragment the system recreated without newInstance.
        setMapActivity((MapViewActivity) requireActivity());
        // The first search has an empty keyword and no type, limited to the host's city, asking
        // for page 1 of 20 hits.
        query = new PoiSearch.Query("", "", mapActivity.getCityCode());
        query.setPageNum(1);
        query.setPageSize(20);//设置查询结果数目
        try {
            poiSearch = new PoiSearch(mapActivity, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.searchPOIAsyn();
        } catch (AMapException e) {
            // poiSearch stays null: no search is sent, here or when typing.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_map_sarch, container, false);
            initViews();
        }
        return rootView;
    }

    public final void initViews() {
        searchInput = rootView.findViewById(R.id.et_seach_fragment);
        recyclerView = rootView.findViewById(R.id.recycleView);
        adapter = new PoiResultAdapter(getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

           }

            @Override
            public void afterTextChanged(Editable s) {
                searchInput.addTextChangedListener(this);
                // Clearing the field gives length 0, so no search is sent and the last results
                // stay listed; nor is one sent when the search could not be created.
                if (s.length() > 0 && poiSearch != null) {
                    // Trimming happens after the length check, so typing only spaces, e.g. "  " of
                    // length 2, still sends a search with an empty keyword.
                    query = new PoiSearch.Query(s.toString().trim(), "", mapActivity.getCityCode());
                    query.setPageNum(1);
                    query.setPageSize(20);
                    // The same PoiSearch object is reused with the new query, and its results
                    // arrive in onPoiSearched on this fragment.
                    poiSearch.setQuery(query);
                    poiSearch.searchPOIAsyn();
                }
                searchInput.removeTextChangedListener(this);
            }
        });

        adapter.setOnPoiItemClickListener(new PoiResultAdapter.PoiItemClickListener() {
            @Override
            public void onItemClick(PoiItem poiItem) {
                mapActivity.setPoiItem(poiItem);
                // Clearing the text triggers afterTextChanged with length 0, so no new search is
                // sent.
                searchInput.setText("");
                poiItems.clear();
                mapActivity.showPoiLocation();
                KeyboardUtils.hideKeyboard(requireActivity());
             }
        });
    }


    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        if (poiResult != null) {
            // rCode is not checked: any non-null result replaces the list, with at most 20 items
            // given the query's page size.
            poiItems = poiResult.getPois();
            adapter.setPoiItems(poiItems);
        } else {
            // poiItems is still null if no result has arrived yet, hence the guard.
            if (poiItems != null) {
                poiItems.clear();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {

    }
}

/*
 * Shows an About page as a six-row list: provider and app version rows, a header row, and three
 * tappable rows for the terms of use, privacy policy and EULA. onCreateView inflates the layout
 * and finds the ListView. onActivityCreated then builds the row labels and installs one
 * AboutAdapter as both the adapter and the click listener. The adapter picks a row layout by
 * position and leaves only positions 3 to 5 clickable. Clicks on 3 and 4 open ShowTermsActivity
 * with "urlStr" and "title" extras, and a click on 5 opens eulaActivity.
 */
package com.teltario.aicam.aicam_android;

import android.content.Intent;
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

import com.teltario.aicam.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends Fragment {
    private ListView listView;
    private List<String> items;

    /**
     * Order matters: getView, isEnabled and onItemClick all switch on list position, so reordering
     * or inserting labels here shifts which row gets which layout and which action.
     */
    private void addItems() {
        items = new ArrayList<>();
        items.add(getString(R.string.aboutpage_txt_provider));
        items.add(getString(R.string.aboutpage_txt_appver));
        items.add(getString(R.string.aboutpage_title_terms));
        items.add(getString(R.string.aboutpage_txt_terms));
        items.add(getString(R.string.aboutpage_txt_privacypolicy));
        items.add(getString(R.string.aboutpage_txt_eula));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so listView is already set; getString and the adapter's
        // inflater also need the fragment's activity to be attached, which it is at this point.
        addItems();
        AboutAdapter aboutAdapter = new AboutAdapter(this, items);
        listView.setAdapter(aboutAdapter);
        listView.setOnItemClickListener(aboutAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // drawerToggle is a static field on MainActivity and may be null; this screen turns the
        // drawer indicator back on, the opposite of what AudioSettingFragment does.
        if (MainActivity.drawerToggle != null) {
            MainActivity.drawerToggle.setDrawerIndicatorEnabled(true);
            MainActivity.drawerToggle.syncState();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        listView = (ListView) rootView.findViewById(R.id.listview_about);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to the LeakCanary RefWatcher, when componentOf returns one,
        // so it can report if the fragment is not garbage-collected.
        com.squareup.leakcanary.RefWatcher refWatcher = MyApplication.componentOf(getActivity());
        if (refWatcher != null) refWatcher.watch(this);
    }

    /**
     * As an inner class the adapter reaches the enclosing fragment directly, so getString and
     * startActivity below resolve to it; activityRef is read only in the constructor.
     */
    public class AboutAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private WeakReference<AboutFragment> activityRef;
        private LayoutInflater inflater = null;
        private List<String> itemList;

        private AboutAdapter(AboutFragment fragment, List<String> items) {
            activityRef = new WeakReference<>(fragment);
            // The fragment is still strongly held by the parameter, so get() returns it here; the
            // inflater comes from its activity, which must already be attached.
            AboutFragment aboutFragment = activityRef.get();

            inflater = LayoutInflater.from(aboutFragment.getActivity());
            itemList = items;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * contentView is never reused: each call inflates a new row, and the layout is chosen by
         * position rather than by the label's content.
         */
        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View view;

            switch (position) {
                // Provider
                case 0:
                    view = inflater.inflate(R.layout.drawer_custom_itemtitle_withtxt, parent, false);
                    ((TextView) view.findViewById(R.id.itemtitle)).setText(itemList.get(position));
                    ((TextView) view.findViewById(R.id.itemvalue)).setText(getString(R.string.aboutpage_txt_provider_value));

                    break;

                // APP version
                case 1:
                    view = inflater.inflate(R.layout.drawer_custom_itemtitle_withtxt, parent, false);
                    ((TextView) view.findViewById(R.id.itemtitle)).setText(itemList.get(position));
                    ((TextView) view.findViewById(R.id.itemvalue)).setText(AiCamManager.appVersion);

                    break;

                // Terms and policies
                case 2:
                    // INVISIBLE hides the header's action icon but keeps its space in the row,
                    // unlike GONE.
                    view = inflater.inflate(R.layout.drawer_custom_grouptitle, parent, false);
                    ((TextView) view.findViewById(R.id.nav_grouptitle)).setText(itemList.get(position));
                    ((ImageView) view.findViewById(R.id.nav_grouptitle_action)).setVisibility(View.INVISIBLE);

                    break;

                // Terms of use, privacy policy and EULA
                case 3:
                case 4:
                case 5:
                    view = inflater.inflate(R.layout.drawer_custom_itemtitle, parent, false);
                    ((TextView) view.findViewById(R.id.nav_itemtitle)).setText(itemList.get(position));

                    break;

                // Any labels past index 5 get the same plain title layout.
                default:
                    view = inflater.inflate(R.layout.drawer_custom_itemtitle, parent, false);
                    ((TextView) view.findViewById(R.id.nav_itemtitle)).setText(itemList.get(position));

                    break;
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Positions 0 to 2 (provider, version, header) report disabled; every position from 3
            // up is enabled, including any added past 5.
            if (position > 2) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent;
            Bundle bundle;

            switch (position) {
                // Terms of use
                case 3:
                    // The keys "urlStr" and "title" must match the ones ShowTermsActivity.onCreate
                    // reads; the title shown there is this row's own label.
                    bundle = new Bundle();
                    bundle.putString("urlStr", "https://www.vendor.example/terms-of-use");
                    bundle.putString("title", itemList.get(position));

                    intent = new Intent();
                    intent.setClass(getActivity(), ShowTermsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    break;

                // Privacy policy
                case 4:
                    bundle = new Bundle();
                    bundle.putString("urlStr", "https://www.vendor.example/privacy-policy/");
                    bundle.putString("title", itemList.get(position));

                    intent = new Intent();
                    intent.setClass(getActivity(), ShowTermsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    break;

                // EULA
                case 5:
                    // The EULA page is started without extras, unlike the two web pages above.
                    intent = new Intent();
                    intent.setClass(getActivity(), eulaActivity.class);
                    startActivity(intent);

                    break;

                default:
                    break;
            }
        }
    }
}

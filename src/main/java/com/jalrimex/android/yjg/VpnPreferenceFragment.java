/*
 * Builds a switch for each installed non-system app except this one, splitting them between a
 * "selected" and an "unselected" category, and records each switched-on package name as a key in
 * WXPayEntryActivity.SHARED_PREFERENCES. onCreate fills both categories and the static
 * preferenceList; selectApp later rebuilds the categories from that list for a search string.
 * getAllApps caches the package scan in a static field. All state is static, so selectApp works
 * only after onCreate has set the categories and the list.
 */
package com.jalrimex.android.yjg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.jalrimex.android.yjg.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能加速
 * A {@link PreferenceFragment} implementation that shows a list of
 * installed apps which can be turned on or off.
 */
public class VpnPreferenceFragment extends PreferenceFragment {
    private static PackageManager pManager;
    /**
     * getAllApps fills this only while it is null, so later calls return the same list of
     * packages.
     */
    private static List<PackageInfo> packageInfoList;
    private static PreferenceCategory selectedCategory;
    private static PreferenceCategory unselectedCategory;

    /**
     * Master list of every switch built in onCreate, shown or not; selectApp filters from it
     * instead of from the categories.
     */
    private static List<SwitchPreference> preferenceList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.vpn_preference);
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        pManager = getContext().getPackageManager();
        // These keys must match the category keys declared in R.xml.vpn_preference, or the casts
        // yield null categories.
        selectedCategory = (PreferenceCategory)preferenceScreen.findPreference("selected");
        unselectedCategory = (PreferenceCategory)preferenceScreen.findPreference("unselected");

        // Clearing first keeps a re-created fragment from adding a second copy of each switch to
        // the static list.
        preferenceList.clear();
        List<PackageInfo> packs = getAllApps(getContext());
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            String packageName = packageInfo.packageName;
            if (packageName.equals("com.jalrimex.android.yjg"))
                continue;

            String label = pManager.getApplicationLabel(packageInfo.applicationInfo).toString();
            Drawable icon = pManager.getApplicationIcon(packageInfo.applicationInfo);

            final SwitchPreference preference = new SwitchPreference(preferenceScreen.getContext());
            preference.setKey(packageName);
            preference.setTitle(label);
            preference.setIcon(icon);
            // The starting state is off; the check below turns it on when the package name is
            // already a key in the shared preferences.
            preference.setChecked(false);
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences.Editor editor = WXPayEntryActivity.SHARED_PREFERENCES.edit();

                    // A SwitchPreference delivers a Boolean, so this compares against the boxed
                    // true; only the key's presence is read later, and the stored "true" string is
                    // never parsed.
                    if (newValue.equals(true)) {
                        editor.putString(preference.getKey(), newValue.toString());
                        // Moving the switch between categories keeps the on/off split visible;
                        // returning true below lets the switch accept its new checked state.
                        unselectedCategory.removePreference(preference);
                        selectedCategory.addPreference(preference);
                    } else {
                        editor.remove(preference.getKey());
                        selectedCategory.removePreference(preference);
                        unselectedCategory.addPreference(preference);
                    }
                    // commit writes synchronously, so the change is on disk before the listener
                    // returns.
                    editor.commit();
                    return true;
                }
            });

            if (WXPayEntryActivity.SHARED_PREFERENCES.contains(packageName)) {
                preference.setChecked(true);
                selectedCategory.addPreference(preference);
            } else {
                unselectedCategory.addPreference(preference);
            }
            preferenceList.add(preference);
        }
    }

    /**
     * Keeps each switch whose title contains the query, ignoring case, and re-sorts it by key
     * presence: query "ma" keeps "Maps" and "Gmail" but drops "Chrome". A null query throws at
     * toLowerCase.
     */
    public static void selectApp(String query)
    {
        // Both categories are emptied first, so switches that no longer match disappear and
        // re-added ones do not duplicate.
        selectedCategory.removeAll();
        unselectedCategory.removeAll();
        for(SwitchPreference preference:preferenceList)
        {
            String appName = preference.getTitle().toString();
            String packageName = preference.getKey();
            if (appName.toLowerCase().contains(query.toLowerCase())) {
                if (WXPayEntryActivity.SHARED_PREFERENCES.contains(packageName)) {
                    selectedCategory.addPreference(preference);
                } else {
                    unselectedCategory.addPreference(preference);
                }
            }

        }
    }

    //获取非系统应用列表
    public static List<PackageInfo> getAllApps(Context context) {
        if(packageInfoList == null) {
            packageInfoList = new ArrayList<PackageInfo>();
            pManager = context.getPackageManager();

            List<PackageInfo> paklist = pManager
                    .getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (int i = 0; i < paklist.size(); i++) {
                PackageInfo pak = paklist.get(i);
                // ANDing with the single FLAG_SYSTEM bit yields either that bit or 0, so only apps
                // without the system flag pass this test.
                if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    // customs applications
                    packageInfoList.add(pak);
                }
            }
        }
        return packageInfoList;
    }

}

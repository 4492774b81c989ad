package air.net.mediayou.AirMusicControlApp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the local-library categories and opens the chosen one in a child fragment, but only once
 * storage read permission is held.
 */
public class LocalCategoryFragment extends Fragment implements BackNavigable {
    /**
     * These fields are static, so every instance shares them. The labels are set only in
     * onActivityCreated, so a lookup before onActivityCreated runs sees null.
     */
    private static String allLabel;              // Result of resource(R.string.all)
    private static String albumLabel;              // Result of resource(R.string.albums)
    private static String artistLabel;              // Result of resource(R.string.artists)
    private static String genreLabel;              // Result of resource(R.string.genres)
    private static String playlistLabel;              // Result of resource(R.string.playlist)
    private static String currentPath;           // The path of the displayed directory
    private static FragmentTransaction fragmentManager;    // Fragment transaction
    private static String selectedCategory;       // Selected category ("All" , "Artist", etc.)

    /**
     * Row order follows this array, and onCategoryClick indexes it by row position: row 0 is
     * "Album". The strings must match the switch cases below.
     */
    private final String[] categories = {"Album", "Artist", "Genre", "Playlist", "All"};
    private LocalListActivity activity;                                             // Parent activity
    private ListView listView;
    private LinearLayout loadingLayout;                                             // Loading indicator
    private View rootView;                                                          // Root view

    // Callback for permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 291) {
            boolean allPermissionsGranted = true;
            // A single denied entry stops the follow-up. An empty array counts as all granted.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            // The recheck passes an empty category, so it opens no folder. The user still has to
            // tap a row.
            if (allPermissionsGranted) {
                //Once the permission granted,the process is executed from here.
                checkStoragePermission("");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // rootView is assigned only in onCreateView, so the lookups below need onCreateView to have
        // run. The labels must be read before loadCategories, which builds the row text from them.
        super.onActivityCreated(savedInstanceState);     // Call default

        // Initialize Fragment Manager
        fragmentManager = getChildFragmentManager().beginTransaction();

        // Get the view for controls
        loadingLayout = rootView.findViewById(R.id.ll_load);
        listView = rootView.findViewById(R.id.lv);

        // Get resources
        albumLabel = getString(R.string.albums);
        artistLabel = getString(R.string.artists);
        genreLabel = getString(R.string.genres);
        playlistLabel = getString(R.string.playlist);
        allLabel = getString(R.string.all);

        // Start loading
        loadCategories();
    }  // onActivityCreated

    /**
     * i is the clicked row position and indexes categories directly.
     */
    private void onCategoryClick(AdapterView a, View v, int i, long k) {
        // Get the name of the selected category
        selectedCategory = categories[i];

        // Set currentPath
        switch (selectedCategory) {
            // currentPath becomes the localized label, which the child fragment receives as
            // "path".
            case "Album":
                currentPath = albumLabel;
                break;
            case "Artist":
                currentPath = artistLabel;
                break;
            case "Genre":
                currentPath = genreLabel;
                break;
            case "Playlist":
                currentPath = playlistLabel;
                break;
            default:
                currentPath = allLabel;
                break;
        }

        // check permission
        checkStoragePermission(selectedCategory);
    }  // onCategoryClick

    /**
     * An empty category only checks or requests permission. A non-empty one also opens the folder
     * when permission is granted. Below API 23 the permission branch is skipped.
     */
    public void checkStoragePermission(String category) {
        final String STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;

        // Number of checks for permissions
        SharedPreferences prefs = activity.getSharedPreferences("permission_SD", Context.MODE_PRIVATE);
        // count is the number of times the system request has been made. It is stored in the
        // "permission_SD" preferences, so it survives restarts.
        int count = prefs.getInt("check", 0);

        //if you have not permission
        if (androidx.core.content.ContextCompat.checkSelfPermission(activity, STORAGE_PERMISSION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 23) {
            //if a rationale should be shown
            //or the permission has not been requested yet
            if (activity.shouldShowRequestPermissionRationale(STORAGE_PERMISSION) || count <= 0) {
                //Increment the counts.
                SharedPreferences.Editor editor = prefs.edit();
                // The counter is saved before the request, so the first-ask branch is taken only
                // once.
                count++;
                editor.putInt("check", count);
                editor.apply();

                //Dialog to confirm permissions
                String[] permissions = new String[1];
                permissions[0] = STORAGE_PERMISSION;
                androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 291);

            }
            // If checked don't ask again
            else {
                //Making dialog screen to confirm permissions
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.local_file);
                dialog.setMessage(R.string.storage_unauthorized);
                dialog.setPositiveButton(R.string.set_permissions, (dial, wh) -> {
                    // Launch the application settings screen
                    Uri pkg = Uri.parse("package:" + AppSettings.appPackage);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
                    startActivity(intent);
                });  // dialog.setPositiveButton("Set permission")

                //Dismiss the dialog
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }

        }                 // If you have not permission
        else if (!category.equals("")) {  // Permission acquired-->Open the music list
            openFolderFragment();
        }                    // 您已获得存储权限
    }  // checkStoragePermission

    /**
     * Reads selectedCategory and currentPath from the static fields, so onCategoryClick must have
     * set them. Any exception while building or starting the fragment is swallowed, and nothing
     * opens.
     */
    public void openFolderFragment() {

        Bundle bundle = new Bundle();
        try {
            // Variables to pass
            bundle.putString("folder", selectedCategory);
            // folder_id is always "All", whatever the category.
            bundle.putString("folder_id", "All");
            bundle.putString("path", currentPath);

            // Make fragment
            Fragment fragment = new LocalMusicFragment();
            fragment.setArguments(bundle);

            // Start fragment
            fragmentManager.addToBackStack(null);
            fragmentManager.replace(R.id.fl, fragment);
            fragmentManager.commit();

        } catch (Exception ne) {
        }
    }  // openFolderFragment

    @Override
    public void handleBack() {
        try {
            // Looks up the fragment currently in R.id.fl. If it implements BackNavigable the call
            // is delegated to it; otherwise the activity goes home.
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fl);
            if (fragment instanceof BackNavigable) {
                loadingLayout.setVisibility(View.VISIBLE); // Pass control to child fragment
                ((BackNavigable) fragment).handleBack();
            } else {
                // Execute backward via convention
                activity.goHome(true);
            }
        } catch (Exception ne) {
            // A failure in the lookup or in the delegated call still ends in going home.
            activity.goHome(true);
        }
    }  // handleBack

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);           // Call default

        setHasOptionsMenu(true);

        // Get the parent activity
        activity = (LocalListActivity) getActivity();

        // Clear the message;
        AppSettings.statusMessage = "";

        // Get the arguments (if the caller has set)
        Bundle args = getArguments();
        // Without arguments, currentPath keeps the static value left by an earlier instance or
        // selection.
        if (args != null) {
            currentPath = args.getString("path", "");    // Get the path of the displayed directory
        }

        // Controlling the Action Bar
        if (activity != null) {
            androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                actionBar.setDisplayShowHomeEnabled(true);
                String title = null;
                if (currentPath != null) {
                    title = currentPath;
                }
                actionBar.setTitle(title);                 // Displays the passed directory name
            }
        }
    }  // onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list, container, false);  // Generate fragment screen
        return rootView;
    }  // onCreateView

    /**
     * Builds one row per entry in categories, in array order. Each row shows its localized label
     * under the "name" key, which is bound to R.id.tv_folder.
     */
    public void loadCategories() {

        // Hide loading indicator
        loadingLayout.setVisibility(View.GONE);

        // Create a category list
        List<HashMap<String, String>> mapList = new ArrayList<>();
        for (String category : categories) {
            HashMap<String, String> hashMap = new HashMap<>();
            String categoryName;

            switch (category) {
                case "Album":
                    categoryName = albumLabel;
                    break;
                case "Artist":
                    categoryName = artistLabel;
                    break;
                case "Genre":
                    categoryName = genreLabel;
                    break;
                case "Playlist":
                    categoryName = playlistLabel;
                    break;
                default:
                    categoryName = allLabel;
                    break;
            }
            hashMap.put("name", categoryName);
            mapList.add(hashMap);
            SimpleAdapter adapter = new SimpleAdapter(
                    activity,
                    mapList,
                    R.layout.list_folder,
                    new String[]{"name"},
                    new int[]{R.id.tv_folder}
            );
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((a, v, i, l) -> onCategoryClick(a, v, i, l));
        }

        // Runs once the list is ready, so the permission prompt appears on load without opening
        // anything.
        checkStoragePermission("");  // Check for permission without opening a category
    }  // loadCategories

}

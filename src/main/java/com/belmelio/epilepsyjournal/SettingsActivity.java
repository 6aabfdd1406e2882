/*
 * Provides the settings screen, which hosts a preference fragment. The fragment's edited seizure,
 * trigger, activity and location lists and its change flags go back to the caller as result extras
 * when the user leaves. The screen also exports records to two tab-separated text files, seizures
 * first and then ketones, and imports such files back line by line. It fetches a device code from
 * a backend and sends it to connected wearable nodes. Records go to the local DbHelper when no
 * Firebase user is signed in, and to that user's subtree in the realtime database otherwise.
 * Export needs two picker results in order: the seizure file's Uri waits in firstUri until the
 * ketone file's Uri arrives.
 */
package com.belmelio.epilepsyjournal;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.belmelio.epilepsyjournal.firebase_models.KetoneModel;
import com.belmelio.epilepsyjournal.firebase_models.SeizureModel;
import com.tom_roush.pdfbox.io.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Implements settingsInterface so the fragment's static listener field can hold this activity.
 * Progress dialogs shown and hidden here come from ProgressDialogBase.
 */
public class SettingsActivity extends ProgressDialogBase implements settingsInterface {
    /**
     * Tag under which onCreate adds the fragment. onExit, onActivityResult and onResume look the
     * fragment up by this tag and cast it without a null check, so it must be attached whenever
     * they run.
     */
    private static final String FRAGMENT_TAG = "settings_tag";

    /**
     * Permission request code for the pre-KitKat export path. When granted,
     * onRequestPermissionsResult runs the export with null Uris, which writes fixed file names
     * into the public Downloads folder.
     */
    private static final int EXPORTDATA = 1;
    /**
     * Document-picker request codes for export. CREATE_FILE returns the seizure file's Uri and
     * CREATE_FILE2 the ketone file's Uri; only the second result starts AsyncExportData.
     */
    private static final int CREATE_FILE = 101;
    private static final int CREATE_FILE2 = 102;
    /**
     * Permission request code whose grant opens the import picker through onImportData.
     */
    private static final int IMPORTDATA = 2;
    /**
     * Picker request code under which the chosen import file's Uri comes back to onActivityResult.
     */
    private static final int IMPORT_FILE = 202;

    private static final String TAG = "SettingsActivity";
    /**
     * Ids of connected wearable nodes, assigned on a background thread by getNodesTask. The field
     * stays null until the first lookup finishes, and while it is null each send falls back to a
     * fresh lookup that also delivers the message.
     */
    private Collection<String> mNodes;
    /**
     * Set to this activity in onCreate; used for alerts, preferences, the message client and the
     * Volley queue.
     */
    private Context mContext;

    /**
     * Seizure export target from the first picker, kept until the second picker returns. It is
     * saved in onSaveInstanceState and restored in onCreate so a recreation between the two
     * pickers does not lose it.
     */
    private Uri firstUri;

    /**
     * Looks up the connected nodes off the main thread, sends mCode to each one, and stores their
     * ids in mNodes so later sends can use the ids directly.
     */
    private class getNodesTask extends AsyncTask<Void, Void, Void> {
        private String mCode;

        public getNodesTask(String code) {
            mCode = code;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mNodes = getNodes(mCode);
            return null;
        }
    }

    /**
     * Blocks until the connected-node list arrives; Tasks.await may not be called on the main
     * thread, which is why only getNodesTask calls this. Each node's id is added to the result and
     * the node is sent code. On failure or interrupt the error is logged and the ids gathered so
     * far are returned, which may be an empty set.
     */
    private Collection<String> getNodes(String code) {
        HashSet<String> results = new HashSet<>();

        Task<List<Node>> nodeListTask =
                Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();

        try {
            // Block on a task and get the result synchronously (because this is on a background
            // thread).
            List<Node> nodes = Tasks.await(nodeListTask);

            for (Node node : nodes) {
                results.add(node.getId());
                // The code travels as the message path; the payload is an empty byte array.
                Wearable.getMessageClient(mContext).sendMessage(node.getId(), code, new byte[0]);
            }

        } catch (ExecutionException exception) {
            Log.e(TAG, "Task failed: " + exception);

        } catch (InterruptedException exception) {
            Log.e(TAG, "Interrupt occurred: " + exception);
        }

        return results;
    }

    /**
     * Copies the fragment's current lists and its three change flags into the result Intent under
     * fixed extra names. It only sets the result, so the caller must still finish the activity or
     * let back navigation do it.
     */
    private void onExit() {
        SettingsFragment frag = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("seizures", frag.mSeizures);
        returnIntent.putExtra("triggers", frag.mTriggers);
        returnIntent.putExtra("activities", frag.mActivities);
        returnIntent.putExtra("locations", frag.mLocations);
        returnIntent.putExtra("databasechanged", frag.databaseChanged);
        returnIntent.putExtra("optionschanged", frag.optionsChanged);
        returnIntent.putExtra("languagechanged", frag.languageChanged);
        setResult(RESULT_OK,returnIntent);
    }

    /**
     * Without a signed-in user, shows a sign-in alert and sends a single space to the nodes
     * instead of a code. With a user, it GETs the code for the user's uid from the backend through
     * Volley, shows the code in a dialog and sends it to the nodes. The progress dialog shown
     * before the request is hidden by both the success and the error listener.
     */
    private void sendWatchCode() {

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null) {
            utility.alert(mContext, getString(R.string.dialog_message_error_signin_required));

            // The nodes still get a message, with a single space as its path, so the watch side
            // receives a reply either way.
            if (mNodes != null) {
                for (String node : mNodes) {
                    Wearable.getMessageClient(mContext).sendMessage(node, " ", new byte[0]);
                }
            } else {
                // No known watch nodes yet; look them up and send in the background
                getNodesTask getNodes = new getNodesTask(" ");
                getNodes.execute();
            }
            return;
        } else {
            // A new request queue is made on each call. The request runs asynchronously, and
            // Volley calls its listeners on the main thread, which is why they can show dialogs
            // directly.
            RequestQueue queue = Volley.newRequestQueue(mContext);

            // The backend's base address is a setting; its default is the app's backend.
            String url = PreferenceManager.getDefaultSharedPreferences(mContext).getString("backend_url",
                    "https://www.app-backend.example") + "/_functions-dev/DeviceCode/" + mAuth.getUid();

            Log.i("Wear", "Sending: " + url);

            showProgressDialog(getString(R.string.dialog_message_loading_default));

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("Wear", "Success " + response);
                            utility.alert(mContext, getString(R.string.dialog_message_code), response);
                            // Known node ids are reused. Otherwise getNodesTask finds the nodes
                            // and sends the response to each one, filling mNodes for the next
                            // call.
                            if (mNodes != null) {
                                for (String node : mNodes) {
                                    Wearable.getMessageClient(mContext).sendMessage(node, response, new byte[0]);
                                }

                            } else {
                                // No known watch nodes yet; look them up and send in the background
                                getNodesTask getNodes = new getNodesTask(response);
                                getNodes.execute();
                            }

                            SettingsActivity.this.hideProgressDialog();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;

                    // Only an error without a message alerts the user; an error that carries a
                    // message is only logged.
                    if (error.getMessage() == null) {
                        message = "error";
                        utility.alert(mContext, getString(R.string.signin_error_signin_failed));
                    } else {
                        message = error.getMessage();
                    }
                    Log.i("Wear", message);

                    SettingsActivity.this.hideProgressDialog();
                }
            });

            queue.add(stringRequest);
        }
    }

    /**
     * When the permission is missing, this asks for it and returns false. The grant arrives in
     * onRequestPermissionsResult under requestCode.
     */
    public boolean isStoragePermissionGranted(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The user's answer arrives later in onRequestPermissionsResult under requestCode,
                // so a false return means the request is pending, not denied.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled picker, is ignored. A cancel at the
     * second picker therefore leaves firstUri set, but no export starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // First picker done. The seizure Uri is kept, and a second picker opens at once
                // for the ketone file; its result returns as CREATE_FILE2.
                case CREATE_FILE:
                    if (resultData != null) {
                        if (resultData != null) {
                            firstUri = resultData.getData();
                            createFile(getString(R.string.export_filename_ketones), CREATE_FILE2);
                        }
                    }
                    break;

                // Second picker done. Both targets are known now, so the export starts with
                // firstUri for seizures and this Uri for ketones.
                case CREATE_FILE2:
                    if (resultData != null) {
                        Uri uri;
                        if (resultData != null) {
                            uri = resultData.getData();
                            Log.i("Location", uri.toString());
                            new AsyncExportData(firstUri, uri).execute();
                        }
                    }
                    break;

                // Imported seizure ids continue after the fragment's mLastSeizureID, which comes
                // from the launching Intent or from saved state. databaseChanged is set as soon as
                // the task starts, so the result reports a change even if the file holds no
                // importable rows.
                case IMPORT_FILE:
                    if (resultData != null) {
                        Uri uri = resultData.getData();
                        SettingsFragment frag = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
                        Log.d("Import", "selected file " + uri.toString());

                        new AsyncImportData(frag.mLastSeizureID).execute(uri);
                        frag.databaseChanged = true;
                    }
                    break;
            }
        }
    }

    /**
     * onExit must come before super, because super finishes the activity, and the result has to be
     * set by then.
     */
    @Override
    public void onBackPressed() {
        onExit();

        super.onBackPressed();
    }

    /**
     * The language is applied before setContentView so the inflated layout and the toolbar title
     * use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageHelper.setLanguage(this);

        setContentView(R.layout.activity_settings);

        Toolbar appToolbar = findViewById(R.id.toolbar4);
        appToolbar.setTitle(getString(R.string.app_settings_name));
        appToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(appToolbar);

        mContext = this;
        // The seizure file picked before a recreation is still needed when the ketone file comes.
        if (savedInstanceState != null) firstUri = savedInstanceState.getParcelable("firstUri");

        // The fragment is added only on a fresh start; after a recreation the framework restores
        // it under the same tag. The watch-code request is made only then too, so a rotation does
        // not fetch the code a second time.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment(), FRAGMENT_TAG)
                    .commit();
            // The watch asked the main screen for its code.
            if ("CODE".equals(getIntent().getStringExtra("GET"))) sendWatchCode();
        }
    }

    /**
     * From KitKat on, opens the system picker to create a text file with the suggested name
     * export_filename, and its Uri returns to onActivityResult under requestCode. Older versions
     * ask for the storage permission instead. That grant path exports both files to Downloads
     * under fixed names and uses neither the name nor requestCode.
     */
    private void createFile(String export_filename, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent
                    (Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, export_filename);
            startActivityForResult(intent, requestCode);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EXPORTDATA);
        }
    }

    /**
     * Starts the two-step export: the seizure file is chosen first, under CREATE_FILE, and its
     * result opens the ketone picker.
     */
    public void onExportData() {
        String filename = getString(R.string.export_filename);
        createFile(filename, CREATE_FILE);
    }

    /**
     * Opens a picker for one text file, whose Uri returns under IMPORT_FILE. Seizure and ketone
     * rows may share one file, because the import tries each line as both.
     */
    public void onImportData() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        startActivityForResult(intent, IMPORT_FILE);
    }
    /**
     * The toolbar's up arrow sets the result and finishes, as the back button does. super still
     * runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onExit();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first grant result is checked, which matches the single permission requested in
     * this file. An EXPORTDATA grant exports with null Uris, meaning files in the public Downloads
     * folder; an IMPORTDATA grant opens the import picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case EXPORTDATA:
                    new AsyncExportData(null,null).execute();
                    break;

                case IMPORTDATA:
                    onImportData();
                    break;
            }
        }

    }

    /**
     * Attaches the click listeners for export, import and the watch code, which call methods of
     * this activity. The fragment is looked up by tag and must be attached by now. Each listener
     * returns false, so the preference's own click handling still runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        SettingsFragment frag = (SettingsFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        Preference preference = frag.findPreference("exportdata");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onExportData();
                return false;
            }
        });

        preference = frag.findPreference("importdata");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                onImportData();
                return false;
            }
        });

        preference = frag.findPreference("watchcode");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendWatchCode();
                return false;
            }
        });
    }

    /**
     * firstUri is saved so that, if the activity is recreated while a picker is open, the seizure
     * file's Uri is still there when CREATE_FILE2 returns.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("key", true);
        outState.putParcelable("firstUri", firstUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the editable lists and change flags that onExit reads, and opens EditListActivity for
     * each list. It handles deleting the last seizure record or all of them, and keeps preference
     * summaries and the app language in step with the stored preferences. Its state comes from the
     * launching Intent on first creation and from the saved Bundle after a recreation.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener  {
        /**
         * Lists exchanged with EditListActivity. A returned array replaces the old one whole, and
         * only when it differs element by element.
         */
        private String[] mSeizures;
        private String[] mActivities;
        private String[] mTriggers;
        private String[] mLocations;
        /**
         * Highest seizure id the caller knows of; the import numbers new seizures from the next
         * value.
         */
        private long mLastSeizureID;
        /**
         * Flags returned by onExit. databaseChanged is set after a confirmed delete or a started
         * import, optionsChanged after a changed list, and languageChanged after a language
         * switch.
         */
        private boolean databaseChanged;
        private boolean optionsChanged;
        private boolean languageChanged;
        /**
         * Key of the last record under the user's records node, from the recordkey extra, used for
         * signed-in deletes. A null key makes onDelete alert, and the value "0" stops a
         * single-record delete.
         */
        private String mRecordKey;
        /**
         * Static, so it is shared by all instances of the fragment; onCreate sets it to the
         * hosting activity when that activity implements settingsInterface.
         */
        private static settingsInterface listener;

        /**
         * Request codes for the list editors. Results of starts made from this fragment come back
         * to the fragment's own onActivityResult.
         */
        private final static int EDITTRIGGERS = 1;
        private final static int EDITACTIVITIES = 2;
        private final static int EDITLOCATIONS = 3;
        private final static int EDITSEIZURES = 4;

        /**
         * Bundle keys used by onSaveInstanceState and by the restore in onCreate.
         */
        private static String STATE_SEIZURES = "seizureState";
        private static String STATE_TRIGGERS = "triggerState";
        private static String STATE_ACTIVITY = "activityState";
        private static String STATE_LOCATION = "locationState";
        private static String STATE_DATABASE = "databaseState";
        private static String STATE_OPTIONS = "optionsState";
        private static String STATE_LANGUAGE = "languageState";
        private static String STATE_RECORDKEY = "recordKeyState";
        private static String STATE_LASTSEIZUREID = "lastSeizureIdState";

        /**
         * Static references to preferences whose summary or enabled state is changed from
         * confirmation dialogs and from updatePreference. Each onCreate assigns them again.
         */
        private static Preference deleteLast;
        private static Preference deleteAll;
        private static Preference showVNS;
        private static Preference showKetoReport;

        /**
         * A cancelled edit is ignored. A returned list equal to the current one, compared element
         * by element with Arrays.equals, returns early, so saving an unchanged list leaves
         * optionsChanged as it was.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                String[] list;

                switch (requestCode) {
                    case EDITTRIGGERS:
                        list = data.getStringArrayExtra("list");
                        if (Arrays.equals(list,mTriggers)) {
                            return;
                        }
                        mTriggers = null;
                        mTriggers = list;
                        optionsChanged = true;
                        break;

                    case EDITACTIVITIES:
                        list = data.getStringArrayExtra("list");
                        if (Arrays.equals(list,mActivities)) {
                            return;
                        }
                        mActivities = null;
                        mActivities = list;
                        optionsChanged = true;
                        break;

                    case EDITLOCATIONS:
                        list = data.getStringArrayExtra("list");
                        if (Arrays.equals(list,mLocations)) {
                            return;
                        }
                        mLocations = null;
                        mLocations = list;
                        optionsChanged = true;
                        break;

                    case EDITSEIZURES:
                        list = data.getStringArrayExtra("list");
                        if (Arrays.equals(list,mSeizures)) {
                            return;
                        }
                        mSeizures = null;
                        mSeizures = list;
                        optionsChanged = true;
                        break;


                }
            }
        }

        /**
         * Shows a confirmation dialog and deletes only on the positive button. With all set, the
         * whole records node passed in is removed; otherwise only its child at mRecordKey is
         * removed. seizure supplies the date and time for the prompt, and a null seizure, meaning
         * nothing was read at that key, returns without a dialog.
         */
        private void firebaseDeleteLastRecord(final boolean all, SeizureModel seizure, final DatabaseReference database) {

            Resources res = getResources();
            String msg;

            if (seizure == null) {
                // no data; can't delete
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (all) {
                msg = res.getString(R.string.deletealert_all);
            } else {
                // deletealert_last has two placeholders, filled with the record's date and time in
                // that order.
                msg = String.format(res.getString(R.string.deletealert_last), seizure.getDate(), seizure.getTime());
            }

            builder.setMessage(msg);

            builder.setPositiveButton(res.getString(R.string.deletealert_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (all) {
                                // Delete entire subtree
                                database.removeValue();
                                // The summary changes as soon as removal is requested; it does not
                                // wait for the database to confirm the delete.
                                deleteAll.setSummary(getString(R.string.settings_deleteallconfirmation));
                            } else {
                                // Delete specific key
                                database.child(mRecordKey).removeValue();
                                deleteLast.setSummary(getString(R.string.settings_deletelastconfirmation));
                            }
                            databaseChanged = true;
                        }
            });

            builder.setNegativeButton(res.getString(R.string.deletealert_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Local counterpart of firebaseDeleteLastRecord. The last record's date and time come as
         * one string, split on spaces. Fewer than two parts counts as no data, so no dialog
         * appears, and this holds for delete-all too. A value with one space between date and time
         * splits into exactly the two strings shown in the prompt.
         */
        private void localDeleteLastRecord(final boolean all) {
            final DbHelper db = DbHelper.getInstance(this.getActivity());

            Resources res = getResources();
            String msg;
            String lastRecord = db.getLastRecordDateTime();
            String[] dateTime = lastRecord.split(" ");

            if (dateTime.length < 2) {
                // no data; can't delete
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if (all) {
                msg = res.getString(R.string.deletealert_all);
            } else {
                msg = String.format(res.getString(R.string.deletealert_last), dateTime[0], dateTime[1]);
            }

            builder.setMessage(msg);

            builder.setPositiveButton(res.getString(R.string.deletealert_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (all) {
                                // Delete-all clears every row of the seizuredetails table, not
                                // only the record named in the prompt.
                                db.deleteAllRecords("seizuredetails");
                                deleteAll.setSummary(getString(R.string.settings_deleteallconfirmation));
                            } else {
                                db.deletLastSeizure();
                                deleteLast.setSummary(getString(R.string.settings_deletelastconfirmation));
                            }
                            databaseChanged = true;
                        }
                    });

            builder.setNegativeButton(res.getString(R.string.deletealert_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Chooses the path by sign-in state: without a user, the local database; with one, a
         * single read of the record at mRecordKey, whose date and time then fill the confirmation
         * prompt. A null key alerts that nothing was found. The key "0" silently stops a single
         * delete, but delete-all still goes on to the read.
         */
        public void onDelete(final boolean all) {
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            FirebaseUser fbUser = mAuth.getCurrentUser();

            if (fbUser == null) {
                localDeleteLastRecord(all);
            } else {
                if (mRecordKey == null) {
                    // There doesn't seem to be any data
                    String msg = getString(R.string.settings_editlist_itemnotfound);
                    utility.alert(getActivity(), msg);
                    return;
                }

                if (!all && mRecordKey.equals("0")) {
                    // Is list empty?
                    return;
                }

                // Reference to the user's records node. A delete removes either this node or the
                // one child read below.
                final DatabaseReference database = FirebaseDatabaseUtility.getFirebaseDatabase().getReference().child(fbUser.getUid()).child("records");

                database.child(mRecordKey).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        SeizureModel seizure = snapshot.getValue(SeizureModel.class);
                        firebaseDeleteLastRecord(all, seizure, database);
                    }

                    // A cancelled read shows no dialog and deletes nothing.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        }


        /**
         * Reads the file backwards one byte at a time and stops at the first line break other than
         * the file's trailing one, so only the last line is read. For example, with "a\nbc\n" of
         * length 5, position 4 is the final LF and is skipped, positions 3 and 2 give c and b, and
         * position 1 stops the scan, so "bc" is returned after reversing. An empty file gives "".
         * Bytes are cast to char one by one, so only single-byte text comes back unchanged. A read
         * error returns null.
         */
        private String getLastRecord(File file) {
            RandomAccessFile fileHandler = null;
            try {
                fileHandler = new RandomAccessFile( file, "r" );
                long fileLength = fileHandler.length() - 1;
                StringBuilder sb = new StringBuilder();

                for( long filePointer = fileLength; filePointer != -1; filePointer-- ) {
                    fileHandler.seek( filePointer );
                    int readByte = fileHandler.readByte();

                    if( readByte == 0xA ) {
                        if (filePointer == fileLength) {
                            continue;
                        }

                        break;
                    } else if ( readByte == 0xD ) {
                        // A CR just before the final LF belongs to a CRLF ending and is skipped as
                        // well.
                        if( filePointer == fileLength - 1 ) {
                            continue;
                        }

                        break;
                    }

                    sb.append( ( char ) readByte );
                }

                String lastLine = sb.reverse().toString();
                return lastLine;

            } catch( FileNotFoundException e ) {
                e.printStackTrace();
                return null;

            } catch( IOException e ) {
                e.printStackTrace();
                return null;

            } finally {
                if (fileHandler != null) {
                    try { fileHandler.close(); } catch (IOException e) {}
                }
            }
        }

        /**
         * Removes the last line by truncating the file just after the newline that ends the line
         * before it. The scan skips the final byte, taken as the last line's own terminator. For
         * "a\nbc\n" (length 5) it reads positions 3, 2 and 1, finds the newline at 1, and sets the
         * length to 2, leaving "a\n". If no newline is found, the scan stops at position 0 and the
         * file keeps a single byte.
         */
        private void deleteLastRecord(File file) {
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");

                long pos = randomAccessFile.length() - 1;
                do {
                    pos--;
                    randomAccessFile.seek(pos);
                } while (randomAccessFile.readByte() != '\n' && pos > 0);

                randomAccessFile.setLength(pos + 1);
                randomAccessFile.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called for every preference on resume and for each changed key. The vnsenable key
         * enables or disables the showvns preference. A list preference shows its chosen entry as
         * its summary, and the language list, found by its title text rather than its key, passes
         * the chosen value to LanguageHelper.loadNewLanguage. That result is ORed into
         * languageChanged, so one switch keeps the flag true for the rest of the screen's life.
         */
        private void updatePreference(Preference preference, String key) {
            if (preference == null) {
                return;
            }

            if (key.equals("vnsenable")) {
                if (preference.getSharedPreferences().getBoolean(key, false)) {
                    showVNS.setEnabled(true);
                } else {
                    showVNS.setEnabled(false);
                }
            }

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntry());

                if (listPreference.getTitle() != null && listPreference.getTitle().equals(getString(R.string.settings_languages))) {
                    if (listPreference.getEntry() != null) {
                        languageChanged |= LanguageHelper.loadNewLanguage(getActivity(), listPreference.getValue());
                    }
                }
            } else if (preference instanceof CheckBoxPreference) {
            }
        }

        /**
         * Registers for preference changes so later edits update summaries; onDestroy removes the
         * registration. A first start copies the lists, record key and last seizure id from the
         * activity's Intent and clears the flags. A recreation takes all of them from the saved
         * Bundle instead, so edits made before a rotation survive.
         */
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings);

            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            if (getActivity() instanceof settingsInterface) {
                listener = (settingsInterface) getActivity();
            }

            if (savedInstanceState != null) {
                mSeizures = savedInstanceState.getStringArray(STATE_SEIZURES);
                mTriggers = savedInstanceState.getStringArray(STATE_TRIGGERS);
                mActivities = savedInstanceState.getStringArray(STATE_ACTIVITY);
                mLocations = savedInstanceState.getStringArray(STATE_LOCATION);
                databaseChanged = savedInstanceState.getBoolean(STATE_DATABASE);
                optionsChanged = savedInstanceState.getBoolean(STATE_OPTIONS);
                languageChanged = savedInstanceState.getBoolean(STATE_LANGUAGE);
                mRecordKey = savedInstanceState.getString(STATE_RECORDKEY);
                mLastSeizureID = savedInstanceState.getLong(STATE_LASTSEIZUREID);

            } else {
                mSeizures = getActivity().getIntent().getStringArrayExtra("seizures");
                mTriggers = getActivity().getIntent().getStringArrayExtra("triggers");
                mActivities = getActivity().getIntent().getStringArrayExtra("activities");
                mLocations = getActivity().getIntent().getStringArrayExtra("locations");
                mRecordKey = getActivity().getIntent().getStringExtra(("recordkey"));
                mLastSeizureID = getActivity().getIntent().getLongExtra("lastseizureid",0);
                databaseChanged = false;
                optionsChanged = false;
                languageChanged = false;
            }

            // Each list editor receives the current list, the resource defaults and a title, and
            // returns its edited list under the matching request code.
            findPreference("editseizures").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), EditListActivity.class);
                    intent.putExtra("title",getString(R.string.settings_seizures_title));
                    intent.putExtra("list", mSeizures);
                    intent.putExtra("default", getResources().getStringArray(R.array.seizure_types));
                    startActivityForResult(intent, EDITSEIZURES);
                    return false;
                }
            });

            findPreference("edittriggers").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), EditListActivity.class);
                    intent.putExtra("title",getString(R.string.settings_triggers_title));
                    intent.putExtra("list", mTriggers);
                    intent.putExtra("default", getResources().getStringArray(R.array.seizure_trigger));
                    startActivityForResult(intent, EDITTRIGGERS);
                    return false;
                }
            });

            findPreference("editactivities").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), EditListActivity.class);
                    intent.putExtra("title",getString(R.string.settings_activities_title));
                    intent.putExtra("list", mActivities);
                    intent.putExtra("default", getResources().getStringArray(R.array.seizure_activity));
                    startActivityForResult(intent, EDITACTIVITIES);
                    return false;
                }
            });

            findPreference("editlocations").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), EditListActivity.class);
                    intent.putExtra("title",getString(R.string.settings_locations_title));
                    intent.putExtra("list", mLocations);
                    intent.putExtra("default", getResources().getStringArray(R.array.seizure_location));
                    startActivityForResult(intent, EDITLOCATIONS);
                    return false;
                }
            });

            // The delete preferences are kept in static fields so the confirmation dialogs can
            // change their summaries after a delete.
            deleteLast = findPreference("deletelast");
            deleteLast.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onDelete(false);
                    return false;
                }
            });

            deleteAll = findPreference("deleteall");
            deleteAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onDelete(true);
                    return false;
                }
            });

            // Sends an ACTION_SEND Intent with the developer address and a subject. If no app can
            // handle it, ActivityNotFoundException is caught, a toast is shown, and the click
            // reports unhandled.
            Preference email = findPreference("emailus");
            email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference pref) {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.settings_developeremail)});
                    String subject = getString(R.string.app_name) + " " + getString(R.string.settings_developeremailsubject);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                    try {
                        startActivity(emailIntent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getActivity(), getString(R.string.settings_error_noemail), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            });

            // Kept for updatePreference, which enables or disables it from the vnsenable switch.
            showVNS = findPreference("showvns");

            showKetoReport = findPreference("openketoreport");
        }

        /**
         * Removes the registration made in onCreate so preference changes no longer reach a
         * destroyed fragment.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Goes only one level deep: top-level preferences and the direct children of top-level
         * groups. Preferences inside a nested group are not refreshed here. Each resume also runs
         * the language check in updatePreference again.
         */
        @Override
        public void onResume() {
            super.onResume();

            Preference preference;

            // Refresh summaries and states of all preferences
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                preference = getPreferenceScreen().getPreference(i);

                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup group = (PreferenceGroup) preference;

                    for (int j = 0; j < group.getPreferenceCount(); j++) {
                        preference = group.getPreference(j);
                        updatePreference(preference, preference.getKey());
                    }
                } else {
                    updatePreference(preference, preference.getKey());
                }
            }

        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Lists, flags, the last record's key and the last seizure id are saved so they survive
            // recreation.
            outState.putStringArray(STATE_SEIZURES, mSeizures);
            outState.putStringArray(STATE_TRIGGERS, mTriggers);
            outState.putStringArray(STATE_ACTIVITY, mActivities);
            outState.putStringArray(STATE_LOCATION, mLocations);
            outState.putBoolean(STATE_DATABASE, databaseChanged);
            outState.putBoolean(STATE_OPTIONS, optionsChanged);
            outState.putBoolean(STATE_LANGUAGE, languageChanged);
            outState.putString(STATE_RECORDKEY, mRecordKey);
            outState.putLong(STATE_LASTSEIZUREID, mLastSeizureID);

            super.onSaveInstanceState(outState);
        }

        /**
         * findPreference returns null for a key that is not on this screen, and updatePreference
         * ignores a null preference.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Preference preference = findPreference(key);

            updatePreference(preference, key);
        }

    }

    /**
     * Parses one ketone row of nine tab-separated columns: date, time, urine ketone, blood ketone,
     * specific gravity, blood glucose, fluid, a night or morning label, and a note. Any other
     * column count, or an eighth column equal to neither localized label, returns null;
     * processFile relies on that null to try the line as a seizure instead. Each unit setting is
     * read from the preferences once per line.
     */
    private KetoneModel lineToKeto(String line) {
        String tokens[];

        Context context = this.getApplicationContext();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Each value is converted by its own unit setting, as the export writes them.
        Boolean usUnits = sharedPref.getBoolean("ketone_units_us", false);
        boolean usGlucose = sharedPref.getBoolean("glucose_units_us", false);
        boolean usFluid = sharedPref.getBoolean("fluids_units_us", false);

        KetoneModel ketone = new KetoneModel();

        tokens = line.split("\t");

        // Only the label column is checked before the fields are copied. The date, time and note
        // are stored as they stand.
        if (tokens.length == 9) {
            if (tokens[7].equals(getString(R.string.keto_avg_night)) || tokens[7].equals(getString(R.string.keto_avg_morning))) {
                ketone.setDate(tokens[0]);
                ketone.setTime(tokens[1]);
                // A dash stores "-1.0", the no-value marker that modelToString writes back as a
                // dash.
                if (tokens[2].equals("-")) {
                    ketone.setKetoneUrine("-1.0");
                } else {
                    // With US units, values are converted back from the units the export wrote.
                    // Urine is divided by 10, so 15 becomes 1.5; glucose is divided by 18, so 90
                    // becomes 5.0; fluid ounces are multiplied by 29.5735, so 2 becomes about
                    // 59.147 ml.
                    if (usUnits) {
                        ketone.setKetoneUrine(String.valueOf(Float.parseFloat(tokens[2])/10));
                    } else {
                        ketone.setKetoneUrine(tokens[2]);
                    }
                }

                if (tokens[3].equals("-")) {
                    ketone.setKetoneBlood("-1.0");
                } else
                    ketone.setKetoneBlood(tokens[3]);

                if (tokens[4].equals("-")) {
                    ketone.setSpecificGravity("-1.0");
                } else {
                    ketone.setSpecificGravity(tokens[4]);
                }

                if (tokens[5].equals("-")) {
                    ketone.setGlucoseBlood("-1.0");
                } else {
                    if (usGlucose) {
                        ketone.setGlucoseBlood(String.valueOf(Float.parseFloat(tokens[5])/18));
                    } else {
                        ketone.setGlucoseBlood(tokens[5]);
                    }
                }

                if (tokens[6].equals("-")) {
                    ketone.setFluid("-1.0");
                } else {
                    if (usFluid) {
                        float ounces = Float.parseFloat(tokens[6]);
                        ketone.setFluid(String.valueOf(ounces * 29.5735));  //convert from ounces to ml
                    } else {
                        ketone.setFluid(tokens[6]);
                    }
                }

                // The night flag is set by comparison with the current language's label, so a file
                // exported under another language does not match.
                ketone.setNightMeasurement(tokens[7].equals(getString(R.string.keto_avg_night)));

                ketone.setNote(tokens[8]);

                return ketone;
            }

            // Data is corrupt
            return null;
        }

        // Data is corrupt
        return null;
    }

    /**
     * Parses one seizure row of eight, nine or ten tab-separated columns, the shapes
     * modelToString(SeizureModel) writes: without VNS and note, with one of them, or with both.
     * The first column must parse with Statistics.recordDateFormat. Any other column count returns
     * null.
     */
    private SeizureModel lineToSeizure(String line) {
        String tokens[];
        SeizureModel seizure = new SeizureModel();

        tokens = line.split("\t");
        // A line that does not start with a record date, such as the ketone file's header, is
        // no seizure.
        try {
            // split always yields at least one element, so tokens[0] exists even for an empty
            // line; an empty line then fails the date parse.
            Statistics.recordDateFormat.parse(tokens[0]);
        } catch (java.text.ParseException e) {
            return null;
        }

        if (tokens.length == 8) {
            seizure.setDate(tokens[0]);
            seizure.setTime(tokens[1]);
            seizure.setDuration(tokens[2]);
            // Rescue medication is stored as "1" only when the column holds the localized label.
            // The export writes two spaces otherwise, and those give "0".
            seizure.setRescuemed(tokens[3].equals(getString(R.string.seizure_rescue_med))?"1":"0");
            seizure.setType(tokens[4]);
            seizure.setTrigger(tokens[5]);
            seizure.setActivity(tokens[6]);
            seizure.setLocation(tokens[7]);

        } else if (tokens.length == 9) {
            /**
             * Add a VNS column (initialiazed to one space)
             * Assume note contains (initialized to one space)
             */

            seizure.setDate(tokens[0]);
            seizure.setTime(tokens[1]);
            seizure.setDuration(tokens[2]);
            seizure.setRescuemed(tokens[3].equals(getString(R.string.seizure_rescue_med))?"1":"0");
            seizure.setType(tokens[4]);
            seizure.setTrigger(tokens[5]);
            seizure.setActivity(tokens[6]);
            seizure.setLocation(tokens[7]);

            // A blank ninth column (the export writes two spaces) sets both VNS and note to a
            // blank. The VNS label sets only VNS to "0:00". Any other text is taken as the note.
            if (tokens[8].trim().isEmpty()) {
                seizure.setVns(" ");
                seizure.setNote(" ");

            } else if (tokens[8].equals(getString(R.string.seizure_vns))) {
                seizure.setVns("0:00");

            } else {
                seizure.setNote(tokens[8]);
            }

        } else if (tokens.length == 10) {
            seizure.setDate(tokens[0]);
            seizure.setTime(tokens[1]);
            seizure.setDuration(tokens[2]);
            seizure.setRescuemed(tokens[3].equals(getString(R.string.seizure_rescue_med))?"1":"0");
            seizure.setType(tokens[4]);
            seizure.setTrigger(tokens[5]);
            seizure.setActivity(tokens[6]);
            seizure.setLocation(tokens[7]);
            // In a 10-column row, the ninth column holds the VNS label or a blank.
            seizure.setVns(tokens[8].equals(getString(R.string.seizure_vns)) ? "0:00" : " ");
            seizure.setNote(tokens[9]);

        } else {
            // Not the right size
            return null;
        }

        return seizure;
    }

    /**
     * Reads the chosen file and inserts each parsed row, numbering new ketones after the last
     * ketone id and new seizures after the given last seizure id. Without a user, the rows go to
     * DbHelper on the background thread. With a user, doInBackground only starts a one-shot query
     * for the highest ketone id and returns 0 at once; the file is read in that query's callback,
     * and each row is written with updateChildren.
     */
    private class AsyncImportData extends AsyncTask<Uri, Void, Integer> {
        private long lastSeizureID;
        /**
         * Starts at -1 so that, when no ketone exists in the database, the first imported ketone
         * gets id 0.
         */
        private long lastKetoneID = -1;
        private Context context;
        private FirebaseAuth mFirebaseAuth;
        private DatabaseReference mFirebaseDatabaseRef;
        private FirebaseUser mFirebaseUser;

        AsyncImportData(long lastSeizureID) {
            this.lastSeizureID = lastSeizureID;
            this.context = SettingsActivity.this.getApplicationContext();
            this.mFirebaseAuth = FirebaseAuth.getInstance();
            this.mFirebaseDatabaseRef = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();
            this.mFirebaseUser = mFirebaseAuth.getCurrentUser();
        }

        /**
         * Tries every line as a ketone row first and as a seizure row only if that fails. A line
         * that is neither is skipped but still counted, so the return value is the number of lines
         * read, not the number of records imported. An IOException ends the reading, and the count
         * so far is returned.
         */
        private int processFile(Uri uri) {
            BufferedReader br = null;
            int cntr = 0;

            try {
                InputStream inputFile = context.getContentResolver().openInputStream(uri);
                br = new BufferedReader(new InputStreamReader(inputFile));
                String line;

                while ((line = br.readLine()) != null) {
                    if (!processKetoLine(line)) {
                        processSeizureLine(line);
                    }

                    cntr++;
                }

                br.close();

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the reader also closes the content stream, on the error path too.
                IOUtils.closeQuietly(br);
            }

            return cntr;
        }

        /**
         * Returns whether the line was a ketone row, so the caller knows whether to try it as a
         * seizure.
         */
        private boolean processKetoLine(String line) {
            KetoneModel ketoneModel = lineToKeto(line);

            if (ketoneModel == null) {
                // This is not a valid record
                return false;
            }

            lastKetoneID++;
            ketoneModel.setId(lastKetoneID);

            // Without a user, the ketone goes to the local database with the id assigned above;
            // with a user, the id travels inside the map written below.
            if (mFirebaseUser == null) {
                DbHelper.getInstance(context).insertKetone(ketoneModel);

            } else {
                String database = mFirebaseUser.getUid() + "/ketoketones";

                // Write a message to the database
                String key = mFirebaseDatabaseRef.child(database).push().getKey();

                Map<String, Object> keyValues = ketoneModel.toMap();

                Map<String, Object> childUpdates = new HashMap<>();
                // updateChildren with one full path from the root writes only this child and
                // leaves the sibling records in place.
                childUpdates.put("/" + mFirebaseUser.getUid() + "/keto/ketones/" + key, keyValues);
                mFirebaseDatabaseRef.updateChildren(childUpdates);
            }

            return true;
        }

        /**
         * Seizure ids continue from lastSeizureID. With a last id of 41, the first imported
         * seizure gets 42 and the next one 43.
         */
        private void processSeizureLine(String line) {
            SeizureModel seizureModel = lineToSeizure(line);
            if (seizureModel == null) {
                return;
            }

            lastSeizureID++;
            seizureModel.setId(lastSeizureID);

            if (mFirebaseUser == null) {
                DbHelper.getInstance(context).insertSeizure(seizureModel);

            } else {
                String database = mFirebaseUser.getUid() + "/records";

                // Write a message to the database
                String key = mFirebaseDatabaseRef.child(database).push().getKey();

                Map<String, Object> keyValues = seizureModel.toMap();

                Map<String, Object> childUpdates = new HashMap<>();
                // Same path-based write as for ketones, here under uid/records with a freshly
                // pushed key.
                childUpdates.put("/" + mFirebaseUser.getUid() + "/records/" + key, keyValues);
                mFirebaseDatabaseRef.updateChildren(childUpdates);
            }
        }

        /**
         * The signed-in branch returns 0 right away, so onPostExecute hides the progress dialog
         * before the query callback has imported anything, and the callback hides it again when it
         * is done. orderByChild("id") with limitToLast(1) yields at most the child with the
         * largest id, so the loop runs zero or one times.
         */
        @Override
        protected Integer doInBackground(Uri... params) {
            final Uri uri = params[0];
            final int cntr = 0;

            if (mFirebaseUser == null) {
                lastKetoneID = DbHelper.getInstance(context).lastKetoneID();

                return processFile(uri);
            } else {
                mFirebaseDatabaseRef.child(mFirebaseUser.getUid())
                        .child("keto")
                        .child("ketones")
                        .orderByChild("id").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        KetoneModel ketone;

                        for (DataSnapshot data: snapshot.getChildren()) {
                            ketone = data.getValue(KetoneModel.class);
                            lastKetoneID = ketone.getId();
                        }

                        // Database callbacks run on the main thread, so in this branch the file is
                        // read and the rows are written from there.
                        processFile(uri);

                        hideProgressDialog();
                    }

                    // A cancelled query imports nothing, and no completion is reported.
                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });

                return cntr;
            }
        }

        /**
         * Hides the dialog shown in onPreExecute; with a signed-in user this happens before the
         * import callback has run.
         */
        @Override
        protected void onPostExecute(Integer cntr) {
            super.onPostExecute(cntr);

            hideProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getString(R.string.settings_working_importdata));
        }
    }

    /**
     * Writes seizures and ketones to two text files. With Uris, it writes through the content
     * resolver; with null Uris, it writes to named files in the public Downloads folder. Local
     * data is exported by DbHelper inside doInBackground, and onPostExecute reports completion.
     * Database data is read by chained one-shot queries, seizures then ketones, and the ketone
     * callback reports completion. Either way, finishExport hides the progress dialog and shows
     * where the files went.
     */
    private class AsyncExportData extends AsyncTask<Void, Void, Integer> {
        /**
         * Set only on the null-Uri path; finishExport reads them for its message.
         */
        private File exportDataFile;
        private File exportDataFileKetones;
        private final Uri uriSeizure;
        private final Uri uriKeytones;
        /**
         * Application context, set in onPreExecute, which runs on the main thread before
         * doInBackground.
         */
        private Context context;

        AsyncExportData(Uri uriSeizure, Uri uriKeytones) {
            this.uriSeizure = uriSeizure;
            this.uriKeytones = uriKeytones;
        }

        /**
         * Builds one ketone row in the column order lineToKeto reads, writing "-1.0" as a dash.
         * With US units, urine is multiplied by 10, glucose by 18, and fluid divided by 29.5735.
         * Each is written to two decimals with Locale.US so the decimal point is a dot that
         * parseFloat reads back; for example, 5.0 glucose becomes 90.00. Without US units, the
         * stored strings are written unchanged.
         */
        private String modelToString(com.belmelio.epilepsyjournal.firebase_models.KetoneModel ketone) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            String line = ketone.getDate() + "\t" + ketone.getTime();

            if (ketone.getKetoneUrine().equals("-1.0")) {
                line += "\t" + "-";
            } else {
                if (sharedPref.getBoolean("ketone_units_us", false)) {
                    line += "\t" +String.format(Locale.US, "%.2f",Float.parseFloat(ketone.getKetoneUrine()) * 10);

                } else {
                    line += "\t" + ketone.getKetoneUrine();
                }
            }

            line += "\t" + (ketone.getKetoneBlood().equals("-1.0")? "-" : ketone.getKetoneBlood());

            line += "\t" + (ketone.getSpecificGravity().equals("-1.0")? "-" : ketone.getSpecificGravity());

            if (ketone.getGlucoseBlood().equals("-1.0")) {
                line += "\t" + "-";
            } else {
                if (sharedPref.getBoolean("glucose_units_us", false)) {
                    line += "\t" +String.format(Locale.US, "%.2f",Float.parseFloat(ketone.getGlucoseBlood()) * 18);

                } else {
                    line += "\t" + ketone.getGlucoseBlood();
                }
            }

            if (ketone.getFluid().equals("-1.0")) {
                line += "\t" + "-";
            } else {
                if (sharedPref.getBoolean("fluids_units_us", false)) {
                    float ounces = Float.parseFloat(ketone.getFluid());
                    line += "\t" +String.format(Locale.US, "%.2f",ounces / 29.5735); //convert from ml to ounces
                } else {
                    line += "\t" + ketone.getFluid();
                }
            }

            // This label column is what lineToKeto checks to recognize a ketone row, in the
            // language current at export time.
            line += "\t" + context.getString(ketone.isNightMeasurement()? R.string.keto_avg_night : R.string.keto_avg_morning);

            line += "\t" + ketone.getNote();

            return line;
        }

        /**
         * File variant: creates the file if missing, overwrites it with the ketone header and one
         * row per stored ketone, then finishes the export. An exception hides the progress dialog
         * and prints the stack trace, and no completion message is shown then.
         */
        private void exportKetoneData(final Context context,final File file, FirebaseUser user) {
            DatabaseReference database = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

            database.child(user.getUid()).child("keto").child("ketones").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    BufferedWriter bufBuffer = null;
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileWriter fstream = new FileWriter(file);
                        bufBuffer = new BufferedWriter(fstream);
                        // The header row is written once, before the data rows.
                        bufBuffer.write(DbHelper.getKetoneHeader(context));

                        bufBuffer.newLine();

                        for (DataSnapshot postSnapshot2: dataSnapshot.getChildren()) {
                            com.belmelio.epilepsyjournal.firebase_models.KetoneModel ketone = postSnapshot2.getValue(com.belmelio.epilepsyjournal.firebase_models.KetoneModel.class);

                            String line = modelToString(ketone);

                            bufBuffer.write(line);
                            bufBuffer.newLine();
                        }

                        bufBuffer.close();

                        finishExport();
                    }catch(Exception e){
                        hideProgressDialog();
                        e.printStackTrace();
                    } finally {
                        // Closed on the error path too, so the buffered lines reach the file.
                        IOUtils.closeQuietly(bufBuffer);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Uri variant: opens uriKeytones through the content resolver and prints the header and
         * one row per stored ketone, then finishes the export. The user and context come from the
         * seizure export that chains to this method.
         */
        private void exportKetoneData(Context context, FirebaseUser user) {
            DatabaseReference database = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

            database.child(user.getUid()).child("keto").child("ketones").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    PrintStream output = null;
                    try {
                        OutputStream outputStream = getContentResolver().openOutputStream(uriKeytones);
                        output = new PrintStream(outputStream);
                        output.println(DbHelper.getKetoneHeader(context));

                        for (DataSnapshot postSnapshot2: dataSnapshot.getChildren()) {
                            com.belmelio.epilepsyjournal.firebase_models.KetoneModel ketone = postSnapshot2.getValue(com.belmelio.epilepsyjournal.firebase_models.KetoneModel.class);

                            String line = modelToString(ketone);

                            output.println(line);
                        }

                        output.close();

                        finishExport();
                    }catch(Exception e){
                        hideProgressDialog();
                        e.printStackTrace();
                    } finally {
                        // Closed on the error path too, so the lines written so far reach the file.
                        if (output != null) output.close();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

            });
        }

        /**
         * Builds the row lineToSeizure reads: eight fixed columns, then VNS and note when present.
         * A VNS of " " is written as two spaces, and any other VNS value as the localized label,
         * so an import keeps only whether VNS was used and reads it back as "0:00". A row with a
         * note but no VNS has nine columns, which lineToSeizure takes as a note unless the note is
         * blank or equals the VNS label.
         */
        private String modelToString(SeizureModel seizure) {
            String line = seizure.getDate() + "\t" + seizure.getTime() + "\t" + seizure.getDuration() + "\t";

            // Rescue is written as the localized label for "1" and as two spaces otherwise, which
            // lineToSeizure reads as "0".
            line += (seizure.getRescuemed().equals("1")? getString(R.string.seizure_rescue_med) : "  ");

            line += "\t" + seizure.getType();

            line += "\t" + seizure.getTrigger();

            line += "\t" + seizure.getActivity();

            line += "\t" + seizure.getLocation();

            // Optional fields, absent in older records
            if (seizure.getVns() != null) {
                line += "\t" + (seizure.getVns().equals(" ")? "  " : getString(R.string.seizure_vns));
            }

            if (seizure.getNote() != null) {
                line += "\t" + seizure.getNote();
            }

            return line;
        }

        /**
         * Reads all records once and writes one row per record to uriSeizure, with no header. It
         * then chains to the ketone export, so the two files are written in order, and that later
         * callback shows the completion message.
         */
        private void exportSeizureData(final Context context, FirebaseUser user) {
            DatabaseReference database = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

            database.child(user.getUid()).child("records").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    PrintStream output = null;
                    try {
                        OutputStream outputStream = getContentResolver().openOutputStream(uriSeizure);
                        output = new PrintStream(outputStream);

                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                            SeizureModel seizure = postSnapshot.getValue(SeizureModel.class);

                            String line = modelToString(seizure);

                            output.println(line);
                        }

                        output.close();

                        // Called only after the seizure stream is closed, so a failure here does
                        // not leave the seizure file half written.
                        exportKetoneData(context, user);

                    }catch(Exception e){
                        hideProgressDialog();
                        e.printStackTrace();
                    } finally {
                        // Closed on the error path too, so the lines written so far reach the file.
                        if (output != null) output.close();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * Same as the Uri variant but writes into the given file, creating it if missing and
         * overwriting its contents. It then chains to the file ketone export with
         * exportDataFileKetones.
         */
        private void exportSeizureData(final Context context, final File file, FirebaseUser user) {
            DatabaseReference database = FirebaseDatabaseUtility.getFirebaseDatabase().getReference();

            database.child(user.getUid()).child("records").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    BufferedWriter bufBuffer = null;
                    try {
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileWriter fstream = new FileWriter(file);
                        bufBuffer = new BufferedWriter(fstream);

                        for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                            SeizureModel seizure = postSnapshot.getValue(SeizureModel.class);

                            String line = modelToString(seizure);

                            bufBuffer.write(line);
                            bufBuffer.newLine();
                        }

                        bufBuffer.close();

                        exportKetoneData(context,exportDataFileKetones, user);

                    }catch(Exception e){
                        hideProgressDialog();
                        e.printStackTrace();
                    } finally {
                        // Closed on the error path too, so the buffered lines reach the file.
                        IOUtils.closeQuietly(bufBuffer);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        /**
         * A null uriSeizure selects the pre-KitKat path, with two fixed file names in Downloads.
         * Without a user, DbHelper writes both files here, and cntr is the sum of the counts it
         * returns. With a user, only the first query is started and 0 is returned; the rest
         * happens in callbacks.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            int cntr = 0;

            if (uriSeizure == null) {
                exportDataFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), mContext.getString(R.string.export_filename));

                exportDataFileKetones = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), mContext.getString(R.string.export_filename_ketones));

                if (exportDataFile == null) {
                    return cntr;
                }

                if (user == null) {
                    DbHelper dbHelper = DbHelper.getInstance(mContext);

                    cntr = dbHelper.exportSeizues(mContext, exportDataFile);
                    cntr += dbHelper.exportKetones(mContext, exportDataFileKetones);

                } else {
                    exportSeizureData(context, exportDataFile, user);
                }

            } else {
                if (user == null) {
                    DbHelper dbHelper = DbHelper.getInstance(mContext);
                    cntr = dbHelper.exportSeizues(mContext, uriSeizure);
                    cntr += dbHelper.exportKetones(mContext, uriKeytones);

                } else {
                    exportSeizureData(context, user);
                }
            }

            return cntr;
        }

        /**
         * Reports completion only for local exports. With a user, the callback of exportKetoneData
         * calls finishExport after the second file is written.
         */
        @Override
        protected void onPostExecute(Integer cntr) {
            super.onPostExecute(cntr);

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            if (user == null) {
                finishExport();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getString(R.string.settings_working_exportdata));

            this.context = getApplicationContext();
        }

        /**
         * For Downloads files, the message shows the last folder name and each file name joined by
         * a backslash, so a parent folder named Download gives Download\ followed by the file
         * name. For picked files, only the authority of the seizure file's Uri is shown.
         */
        private void finishExport() {
            hideProgressDialog();

            if (uriSeizure == null) {
                String[] folders = exportDataFile.getParent().split("/");
                String msg = getString(R.string.settings_exporteddata_done) + "\n" + folders[folders.length-1] + "\\" + exportDataFile.getName() + "\n\n" + folders[folders.length-1] + "\\" + exportDataFileKetones.getName();
                utility.alert(mContext, msg);

            } else {
                String msg = getString(R.string.settings_exporteddata_done) + "\n" + uriSeizure.getAuthority();
                utility.alert(mContext, msg);
            }
        }
    }
}

/**
 * Export and import as the settings screen offers them. Declared beside SettingsActivity, which
 * implements it; a type nested in the activity could not be implemented by it.
 */
interface settingsInterface {
    /**
     * Starts the export flow by asking where to create the seizure file.
     */
    void onExportData();
    /**
     * Starts the import flow by opening a picker for a text file.
     */
    void onImportData();
}

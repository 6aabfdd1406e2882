/*
 * Re-creates medication and keto-diet reminder alarms from whichever store matches the sign-in
 * state. When no Firebase user is signed in, medications come from a local text file if it exists,
 * or else from DbHelper, and keto reminder settings come from default SharedPreferences. When a
 * user is signed in, two one-shot reads of that user's medications and keto/reminders nodes
 * schedule the same alarms asynchronously, after onReceive has returned. Every path adds alarms
 * through MedicationFragment.addAlarms and KetoActivity.setReminders.
 */
package com.belmelio.epilepsyjournal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belmelio.epilepsyjournal.firebase_models.KetoModel;
import com.belmelio.epilepsyjournal.firebase_models.MedicationModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class BootAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // check user is logged in to firebase
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The database reference is only read in the signed-in branch.
        FirebaseDatabase database = FirebaseDatabaseUtility.getFirebaseDatabase();
        DatabaseReference mDatabase = database.getReference();

        if (user == null) {
            // not logged in
            File file = new File(context.getFilesDir().getPath() + "/" +
                    context.getResources().getString(R.string.medication_filename));

            // The file, in the app's files directory and named by the medication_filename string,
            // takes precedence. DbHelper is consulted only when the file is absent.
            if (file.exists()) {
                try {
                    // An open or read failure lands in the outer catch and is only logged, so the
                    // keto reminders below are still scheduled.
                    FileReader fr = new FileReader(file);
                    BufferedReader br = new BufferedReader(fr);

                    String line;
                    MedicationItem medication;

                    // Each line is one medication record. A line that fails is skipped, so later
                    // medications still get their alarms.
                    while ((line = br.readLine()) != null) {
                        try {
                            medication = MainActivity.processMedication(line);

                            if (medication.isReminder()) {
                                MedicationFragment.addAlarms(context, medication);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                List<MedicationItem> list = DbHelper.getInstance(context).processMedications(false);

                // As with the file, only items flagged for reminders get alarms.
                for (MedicationItem item : list) {
                    if (item.isReminder()) {
                        MedicationFragment.addAlarms(context, item);
                    }
                }
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Unsaved preferences default to both reminders disabled, with times 9:00 for morning
            // and 21:00 for night.
            KetoModel ketoModel = new KetoModel(
                    preferences.getBoolean("reminder_morning", false),
                    preferences.getString("reminder_morning_time", "9:00"),
                    preferences.getBoolean("reminder_night", false),
                    preferences.getString("reminder_night_time", "21:00")
            );

            KetoActivity.setReminders(context, ketoModel);
        }
        else {
            // The single-value listener fires once with the current medications node. Each child
            // maps to a MedicationModel, and only those with reminder set are converted and
            // scheduled.
            mDatabase.child(user.getUid()).child("medications").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        MedicationModel model = snapshot.getValue(MedicationModel.class);

                        if (model.getReminder()) {
                            MedicationFragment.addAlarms(context, model.toMedicationItem());
                        }
                    }
                }

                // A cancelled read is ignored, leaving these alarms unscheduled.
                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });

            mDatabase.child(user.getUid()).child("keto").child("reminders").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // getValue yields null when the reminders node does not exist, and then no
                    // keto reminders are set.
                    KetoModel model = dataSnapshot.getValue(KetoModel.class);

                    if (model != null) {
                        KetoActivity.setReminders(context, model);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
        }
    }
}

/*
 * Turns alarm broadcasts into notifications. Without a "reminder" extra, onReceive treats the
 * alarm as a medication dose and builds the item either from a parcelled "med" extra or from
 * separate name, dose, image name and request code extras. With a reminder ID and no name, it
 * posts a diet reminder. Medication alarms look for the picture on the device first. For a
 * signed-in user, they then ask Firebase whether the app is online and download the picture from
 * Firebase Storage, caching it on the device; every other path uses the default drawable.
 * Medication and diet notifications use separate channels.
 */
package com.belmelio.epilepsyjournal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

// RECEIVES MEDICATION ALARMS FROM BROADCAST

public class MedicationAlarmReceiver extends BroadcastReceiver {
    final String debugTag = "MedAlarmReceiverDebug";
    @Override
    public void onReceive(Context context, Intent intent) {

        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();

        String medicationName = intent.getStringExtra("medName");
        StatisticsMedications sm = StatisticsMedications.getInstance(context);
        String medicationDose = sm.getCurrentDose(intent.getStringExtra("medDose"));
        String medicationImageName = intent.getStringExtra("medImageName");
        // Defaults to 0 when missing. This code becomes both the notification ID and the
        // PendingIntent request code, so each medication keeps its own notification.
        int medicationRequestCode = intent.getIntExtra("medRequestCode", 0);
        // -1 marks a missing "reminder" extra and selects the medication path.
        int reminderID = intent.getIntExtra("reminder", -1);

        if (reminderID == -1) {

            // Uses the parcelled medication when no name extra is given,
            // otherwise builds the medication from the individual extras
            MedicationItem item;
            // Without a name extra, the whole item arrives as a Parcelable under "med". Otherwise
            // only the name, dose, image name and request code are known, and the other fields are
            // left empty or zero.
            if (medicationName == null) {
                item = intent.getParcelableExtra("med");
            } else {
                item = new MedicationItem(-1L, "", "", medicationName, medicationDose, null, 0, 0, false, medicationImageName, null, medicationRequestCode);
            }

            onMedicationAlarm(context, user, item);
        } else if (reminderID != -1 && medicationName == null) {
            onReminderAlarm(context, reminderID);

        } else {
            // Shouldn't reach here
            utility.alert(context, "Something went wrong!");
        }
    }

    // Alarm medication
    private void onMedicationAlarm(final Context context, final FirebaseUser user, final MedicationItem item) {
        String imageName = item.getImageName();
        Bitmap image = MedicationFragment.getLocalImage(context, imageName);
        // A null bitmap means no cached picture exists on the device.
        if (image == null) {
            // Downloading needs a signed-in user, whose UID names the storage folder, and an image
            // name other than "none"; otherwise the default picture is used at once.
            if (user != null && !imageName.equals("none")) {
                FirebaseDatabase firebaseDatabase = FirebaseDatabaseUtility.getFirebaseDatabase();
                // ".info/connected" is Firebase's built-in connection flag. One read decides
                // between downloading the picture and showing the default one offline.
                DatabaseReference connectedRef = firebaseDatabase.getReference(".info/connected");
                connectedRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        boolean connected = dataSnapshot.getValue(Boolean.class);
                        if (connected) {
                            getCloudImage(context, user, item);
                        } else {
                            Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.med_default);
                            sendNotification(context, item, defaultImage);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            } else {
                Bitmap defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.med_default);
                sendNotification(context, item, defaultImage);
            }
        } else {
            sendNotification(context, item, image);
        }
    }

    private void getCloudImage(final Context context, FirebaseUser user, final MedicationItem item) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl(context.getString(R.string.firebase_storage_url));

        // Path to medication image
        StorageReference riversRef = storageRef.child(user.getUid())
                .child(item.getImageName() + ".png");

        // Long.MAX_VALUE sets no size limit on the download. On success the bitmap is decoded and
        // saved on the device so the next alarm finds it locally. On failure the default drawable
        // is used, and the notification is posted either way.
        riversRef.getBytes(Long.MAX_VALUE).addOnCompleteListener(new OnCompleteListener<byte[]>() {
            @Override
            public void onComplete(@NonNull Task<byte[]> task) {
                Bitmap image;
                if (task.isSuccessful()) {
                    image = BitmapFactory.decodeByteArray(task.getResult(), 0, task.getResult().length);
                    MedicationFragment.saveLocalImage(context, item.getImageName(), image);
                } else {
                    image = BitmapFactory.decodeResource(context.getResources(), R.drawable.med_default);
                }
                sendNotification(context, item, image);
            }
        });
    }

    // Alarm reminders
    private void onReminderAlarm(Context context, int reminderID) {
        sendNotificationKeto(context, reminderID);
    }


    private void sendNotification(Context context, MedicationItem item, Bitmap image) {

        // Open app on click of notification
        Intent i = new Intent(context, MainActivity.class);
        // With these flags, a running MainActivity is brought to the front and reused instead of a
        // new copy being stacked on top.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, item.getRequestCode(), i, 0);

        String channelID = "my_channel_01";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(context.getResources().getString(R.string.medication_alarmreceiver))
                .setContentText(item.getName() + " " + item.getDose())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_rx_white)
                .setLargeIcon(image)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Issue the notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this
        // step; high importance lets the alert interrupt the user.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel(channelID, context.getString(R.string.medication_alarmreceiver), NotificationManager.IMPORTANCE_HIGH));

        // Because the request code is the ID, a later alarm for the same medication replaces its
        // earlier notification.
        mNotificationManager.notify(item.getRequestCode(), mBuilder.build());
    }

    /**
     * Diet reminders have a title only, their own channel and small icon, and use the reminder ID
     * as both the PendingIntent request code and the notification ID.
     */
    private void sendNotificationKeto(Context context, int reminderID) {
        // Open app on click of notification
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reminderID, i, 0);

        String channelID = "my_channel_02";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelID)
                .setContentTitle(context.getResources().getString(R.string.keto_reminder_title))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_drop_add_v3_white)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Issue the notification
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel(channelID, context.getString(R.string.keto_reminder_title), NotificationManager.IMPORTANCE_HIGH));

        mNotificationManager.notify(reminderID, mBuilder.build());
    }
}

/*
 * Builds the about screen: it applies the app language before inflating the layout, sets up the
 * toolbar and fonts, and links four social icons to external apps with web or generic fallbacks.
 * Two logos are loaded through Picasso. The options menu either closes the screen or starts a
 * donation through the BillingHelper created in onCreate, so that helper must exist before the
 * donate item can be chosen. BitmapWorkerTask decodes a drawable off the main thread and hands it
 * to an ImageView only if that view is still reachable, and onDestroy cancels any such task held
 * in the two task fields.
 */
package com.belmelio.epilepsyjournal;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belmelio.epilepsyjournal.helper_classes.BillingHelper;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class AboutActivity extends AppCompatActivity {
    private static String TAG = "AboutActivity";

    /**
     * Cancelled in onDestroy when non-null; cancel(true) keeps onPostExecute from running for a
     * task that outlives the activity.
     */
    private BitmapWorkerTask task;
    private BitmapWorkerTask task2;

    private BillingHelper mbill;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout and its strings are inflated after the
        // language has been applied.
        LanguageHelper.setLanguage(this);
        setContentView(R.layout.activity_about);

        Toolbar myToolbar = findViewById(R.id.toolbar5);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setTitle("");
        setSupportActionBar(myToolbar);

        ImageView logo = findViewById(R.id.ollytree_logo);
        ImageView studio = findViewById(R.id.studio23);

        TextView welcome = findViewById(R.id.welcome_text);
        TextView description = findViewById(R.id.description_text);

        mbill = new BillingHelper();
        // Initialized here because onOptionsItemSelected calls donation() on it when the donate
        // item is chosen.
        mbill.initialize(this, AboutActivity.this);

        Typeface semibold = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");
        Typeface regular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        welcome.setTypeface(semibold);
        description.setTypeface(regular);

        ImageView twitter = findViewById(R.id.about_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String twitterID = getString(R.string.settings_twitter);
                Intent intent;

                try {
                    // check if twitter app is installed
                    getPackageManager().getPackageInfo("com.twitter.android", 0);
                    String twitterScheme = "twitter://user?user_id=" + twitterID;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterScheme));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                } catch (Exception e) {
                    // open twitter site instead, if not installed
                    String webLink = "https://twitter.com/" + twitterID;
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                }

                startActivity(intent);
            }
        });

        ImageView facebook = findViewById(R.id.about_facebook);
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String fb = getString(R.string.settings_developerwebsite);
                Uri uri = Uri.parse(fb);
                try {
                    ApplicationInfo applicationInfo = getPackageManager()
                            .getApplicationInfo("com.facebook.katana", 0);
                    // The Facebook app is used only when it is installed and enabled, and the
                    // facewebmodal URI wraps the developer site so it opens inside that app.
                    // Otherwise uri keeps the plain website address, and a missing package falls
                    // into the empty catch with the same result.
                    if (applicationInfo.enabled)
                        uri = Uri.parse("fb://facewebmodal/f?href=" + fb);
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(likeIng);
            }
        });

        ImageView email = findViewById(R.id.about_email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(android.content.Intent.ACTION_SEND);
                send.setData(Uri.parse("mailto:"));
                send.setType("text/plain");

                // EXTRA_EMAIL takes an array of addresses, here holding just the developer
                // address.
                String aEmailList[] = { getString(R.string.settings_developeremail) };
                send.putExtra(Intent.EXTRA_EMAIL, aEmailList);

                send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " +
                        getString(R.string.settings_developeremailsubject));

                // If no app can handle the send, the exception is only logged and the tap does
                // nothing visible.
                try {
                    startActivity(send);
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        ImageView youtube = findViewById(R.id.about_youtube);
        youtube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String app = getString(R.string.settings_youtube);
                String web = "http://www.youtube.com/channel/" + app;

                try {
                    Intent youtube = new Intent(Intent.ACTION_VIEW);
                    // Restricting the intent to the YouTube package makes startActivity throw when
                    // that app is absent. The catch then sends the same channel URL without a
                    // package, so any handler, such as a browser, can open it.
                    youtube.setPackage("com.google.android.youtube");
                    youtube.setData(Uri.parse(web));
                    startActivity(youtube);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(web));
                    startActivity(intent);
                }
            }
        });

        // fit() sizes the decode to the ImageView's measured bounds, so Picasso waits for layout
        // before loading.
        Picasso.with(this).load(R.drawable.olly_tree_logo_clear).fit().into(logo);
        Picasso.with(this).load(R.drawable.s23_logo).fit().into(studio);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (task != null)
            task.cancel(true);

        if (task2 != null)
            task2.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Both the toolbar's back arrow and any unrecognized item close the screen. Only the
        // donate item keeps it open and starts the billing flow. Returning true marks every item
        // as handled.
        if (id == android.R.id.home) {
            finish();
        }
        else
        if (id == R.id.action_donate) {
            mbill.donation();
        }
        else {
            finish();
        }


        return true;
    }

    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewWeakReference;
        private int data = 0;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewWeakReference = new WeakReference<>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... integers) {
            // The first parameter is a drawable resource id, decoded with the activity's resources
            // on the background thread.
            data = integers[0];
            return BitmapFactory.decodeResource(getResources(), data);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The reference is empty once the view has been collected, and then the bitmap is
            // dropped. decodeResource returns null when decoding fails, so a null bitmap clears
            // the view.
            ImageView imageView = imageViewWeakReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

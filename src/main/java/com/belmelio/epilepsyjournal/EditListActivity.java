/*
 * Lets the user edit a list of strings passed in through the intent, then returns the edited list
 * as the activity result. mList and the views in mContainerView are kept in step, because addItem
 * appends to both and the delete button removes from both. The list survives recreation through
 * onSaveInstanceState, and it is returned on back press, on the toolbar home button or on other
 * menu items. A menu option rebuilds the list from the intent's "default" extra.
 */
package com.belmelio.epilepsyjournal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

public class EditListActivity extends AppCompatActivity {

    private String mTitle;
    private ArrayList<String> mList;
    private ViewGroup mContainerView;

    /**
     * Appends to mList and to the container together. Anyone rebuilding the list must clear both
     * first, as onCreate and the reset option do, or entries are duplicated.
     */
    private void addItem(String text) {

        final ViewGroup itemView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.editlist_item, mContainerView, false);
        final TextView itemText = (TextView) itemView.findViewById(R.id.settings_editlist_itemtext);
        itemText.setText(text);

        View deleteButton = itemView.findViewById(R.id.settings_editlist_itembutton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is refused while only one item remains, so the delete buttons can never
                // empty the list.
                if (mList.size() > 1) {
                    mContainerView.removeView(itemView);
                    // The entry is located by text, not by view index. With duplicates the first
                    // equal string is removed; the strings are equal, so the remaining contents
                    // are the same either way.
                    int itemIndex = findTextPosition(itemText.getText().toString());
                    if (itemIndex >= 0) {
                        mList.remove(itemIndex);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.settings_editlist_itemnotfound), Toast.LENGTH_SHORT).show();
                    }
                    if (mContainerView.getChildCount() == 0) {
                        findViewById(R.id.settings_editlist_notext).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        mList.add(text);

        mContainerView.addView(itemView);
        if (mContainerView.getChildCount() > 0) {
            findViewById(R.id.settings_editlist_notext).setVisibility(View.GONE);
        }
    }

    private void addItemDlg() {
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.settings_editlist_addbutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // An empty entry shows a toast instead of being added; any non-empty text,
                        // including blanks, is accepted.
                        if (input.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.settings_editlist_notext), Toast.LENGTH_SHORT).show();
                        } else {
                            addItem(input.getText().toString());
                            dialog.dismiss();
                        }
                    }
                }).setNegativeButton(getString(R.string.settings_editlist_cancelbutton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setView(input).setTitle(getString(R.string.settings_editlist_titleprefix) + " " + mTitle);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Linear scan that returns the index of the first entry equal to text, or -1 when none
     * matches.
     */
    private int findTextPosition(String text) {
        int selectionIndex = -1;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).equals(text)) {
                selectionIndex = i;
                break;
            }
        }
        return selectionIndex;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives the edited list under "list".
        intent.putExtra("list", mList.toArray(new String[mList.size()]));
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //enforce language selection
        LanguageHelper.setLanguage(this);

        setContentView(R.layout.activity_editlist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar7);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        mTitle = intent.getStringExtra("title");
        // After recreation the edited list comes from the saved state, not the original extra.
        String[] list = savedInstanceState != null ? savedInstanceState.getStringArray("list") : intent.getStringArrayExtra("list");

        setTitle(mTitle);

        // A fresh list here, because addItem appends to mList.
        mList = new ArrayList<>();
        mContainerView = (ViewGroup) findViewById(R.id.settings_editlist);

        for (String item : list) {
            addItem(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "list" key that onCreate reads back.
        outState.putStringArray("list", mList.toArray(new String[mList.size()]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_editlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.action_settings_editlist_additem:
                addItemDlg();
                break;
            case R.id.action_settings_editlist_default:
                // Views and list are both cleared before the defaults are re-added, which keeps
                // the two in step.
                mContainerView.removeAllViews();
                mList.removeAll(mList);
                Intent def = getIntent();
                String[] defaults = def.getStringArrayExtra("default");
                for (String itemText : defaults) {
                    addItem(itemText);
                }
                break;
            case android.R.id.home:
                intent.putExtra("list", mList.toArray(new String[mList.size()]));
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Any other menu item returns the current list and closes, the same as the home
            // button.
            default:
                intent.putExtra("list", mList.toArray(new String[mList.size()]));
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

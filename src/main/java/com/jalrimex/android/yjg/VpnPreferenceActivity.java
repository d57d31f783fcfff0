/*
 * Shows the installed-app switch list from VpnPreferenceFragment in place of the activity's
 * content, puts a custom action bar with an up arrow on top, and lets both a search button and a
 * text field filter that list by app name. Filtering goes through the fragment's static selectApp,
 * which relies on the fragment's onCreate having already filled its categories and list. Leaving
 * through the back button sets result code 9 for the caller, while the up arrow closes without
 * one.
 */
package com.jalrimex.android.yjg;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class VpnPreferenceActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content puts the fragment in the activity's root container, so no
        // setContentView call is made.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new VpnPreferenceFragment()).commit();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        if (actionBar != null) {
            actionBar.setTitle("智能加速");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        //搜索应用
        final Button searchButton = findViewById(R.id.btnQuery);
        // The click re-reads the field and filters again; the text watcher below already filters
        // on each edit, so the button repeats the current filter.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText queryApp = findViewById(R.id.editTextQuery);
                String query = queryApp.getText().toString();
                VpnPreferenceFragment.selectApp(query);
            }
        });
        EditText queryApp = findViewById(R.id.editTextQuery);
        queryApp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // Runs after every edit, so the list narrows keystroke by keystroke; clearing the
            // field passes an empty string, which matches every title and restores the full list.
            @Override
            public void afterTextChanged(Editable editable) {
                String query = editable.toString();
                VpnPreferenceFragment.selectApp(query);
            }
        });

    }


    @Override
    public void onBackPressed() {
        // The result code is set before super.onBackPressed finishes the activity, so the caller
        // receives 9 in onActivityResult.
        setResult(9);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled above, simply finishes without setting a
        // result code.
        finish();
        return false;
    }

}

/*
 * Shows the app log as a list, newest entries first, grouped under header rows. populateLogs
 * splits each raw entry at its first space into a header key and a line, inserting the key once as
 * a header row and remembering it in seenHeaders. LogAdapter uses that set to draw a row as a
 * header or as a coloured log line and to make header rows unclickable. The reload button fetches
 * fresh logs, rebuilds the list, notifies the adapter and then stays disabled for the life of the
 * screen.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.account.util.Logger;
import app.account.util.ToastHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class LogActivity extends BaseActivity {

    /**
     * Flat row list mixing header strings and log lines; LogAdapter reads it by position.
     */
    public final List<String> logLines = new ArrayList<>();
    /**
     * Holds every header key taken from the entries; the adapter treats any row whose text is in
     * this set as a header.
     */
    public final Set<String> seenHeaders = new HashSet<>();
    public final LogAdapter logAdapter = new LogAdapter();

    /**
     * Rebuilds both collections from scratch, walking entries from last to first. For example ["d1
     * 10:00 INFO a", "d2 09:00 WARN c"] becomes ["d2", "09:00 WARN c", "d1", "10:00 INFO a"]. An
     * entry whose key was already seen is appended without a new header, and null entries or
     * entries with no space are dropped.
     */
    public final void populateLogs(List<String> logEntries) {
        logLines.clear();
        seenHeaders.clear();
        for (ListIterator<String> it = logEntries.listIterator(logEntries.size()); it.hasPrevious(); ) {
            String entry = it.previous();
            if (entry != null) {
                String[] parts = entry.split(" ", 2);
                if (parts.length == 2) {
                    String timestamp = parts[0];
                    if (seenHeaders.add(timestamp)) {
                        logLines.add(timestamp.trim());
                    }
                    logLines.add(parts[1].trim());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.te_view_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final Button button = findViewById(R.id.certs_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled after one reload, so later reloads need the screen
                // reopened.
                button.setTextColor(getResources().getColor(R.color.button_disabled));
                button.setEnabled(false);
                List<String> reloadedLogs = Logger.reloadLogs();
                populateLogs(reloadedLogs);
                // Rows are rebuilt in place, so the adapter must be notified for the list to
                // redraw.
                logAdapter.notifyDataSetChanged();
                ToastHelper.showToast(LogActivity.this, R.string.ll_reload_message);
            }
        });

        ListView logList = findViewById(R.id.log_list_view);
        List<String> logData = Logger.getLogs();
        // The list is filled before the adapter is attached, so the first layout already has the
        // rows.
        populateLogs(logData);
        logList.setAdapter(logAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public class LogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logLines.size();
        }

        @Override
        public Object getItem(int position) {
            return logLines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A fresh row is inflated on each call, so any recycled convertView passed in is replaced.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (seenHeaders.contains(logLines.get(position))) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.te_log_list_time_view, null);
                TextView headerText = convertView.findViewById(R.id.item_time_text);
                headerText.setText(logLines.get(position));
                headerText.setTextColor(0xFF354052);
            } else {
                String raw = logLines.get(position);
                if (raw != null) {
                    // Splits a line into time, level and message, e.g. "10:01 ERROR disk full"
                    // gives "10:01", "ERROR" and "disk full".
                    String[] parts = raw.split(" ", 3);
                    if (parts.length < 3) {
                        // a line without time and level (e.g. cut short) is shown as it is
                        parts = new String[]{"", "", raw};
                    }
                    if (parts.length == 3) {
                        String timestamp = parts[0];
                        String level = parts[1];
                        String message = parts[2];
                        convertView = LayoutInflater.from(getApplicationContext())
                                .inflate(R.layout.te_log_list_view, null);
                        TextView logMessage = convertView.findViewById(R.id.item_log_text);
                        ImageView logIcon = convertView.findViewById(R.id.img_state);
                        // Checks use contains, so a level token such as "[ERROR]" also matches;
                        // WARN and NOTICE are only checked when ERROR is absent.
                        if (level.contains("ERROR")) {
                            logMessage.setTextColor(0xFFFF5555);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_error, null));
                        } else if (level.contains("WARN")) {
                            logMessage.setTextColor(0xFFFFB41F);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_warn, null));
                        } else if (level.contains("NOTICE")) {
                            logMessage.setTextColor(0xFF6EBC66);
                            logIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_info, null));
                        } else {
                            // Other levels keep the default colour and no icon
                            logMessage.setTextColor(0xFF354052);
                        }
                        TextView timeText = convertView.findViewById(R.id.item_log_time_text);
                        logMessage.setText(message);
                        timeText.setText(timestamp);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            if (seenHeaders.contains(logLines.get(position))) {
                return false;
            }
            return super.isEnabled(position);
        }
    }
}

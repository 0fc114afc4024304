/*
 * Lists the DingTalk organisations passed in through the "AuthConfigs" intent extra, one row per
 * AuthConfigsDto showing its organisation name. Tapping a row records that config both in this
 * activity and in the static CustomApplication.dingAuthDto, then starts DingTalk's OAuth login
 * built from the config's fields. When the extra is missing or empty, no adapter is set and the
 * list stays blank.
 */
package com.dalraria;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.account.util.Logger;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.entity.AuthConfigsDto;

import java.util.List;

public class DingListActivity extends BaseActivity {
    /**
     * Can be null when the extra is absent; the adapter is created only when it is non-null and
     * non-empty, so its methods never see null.
     */
    public List<AuthConfigsDto> authConfigs;
    public AuthConfigsDto selectedConfig;

    public class AuthConfigAdapter extends BaseAdapter
    {
        public AuthConfigAdapter(){
        }

        @Override
        public int getCount(){
            return authConfigs.size();
        }

        @Override
        public Object getItem(int position){
            return  authConfigs.get(position);
        }

        /**
         * Uses the row position as the id.
         */
        @Override
        public long getItemId(int id){
            return id;
        }

        /**
         * Inflates a new row on every call and does not reuse convertView. The first row gets a 20
         * dp top margin and the others 8 dp, converted to pixels with rounding: at density 2.75
         * that is 55.5, giving 55, and 22.5, giving 22.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            @SuppressLint("InflateParams") View authListRow = inflater.inflate(R.layout.account_info_list_cell, null);
            TextView value = authListRow.findViewById(R.id.auth_name);
            LinearLayout authNameContainer = authListRow.findViewById(R.id.authNameContainer);

            if (position == 0) {
                // The cast needs the container's parent in the cell layout to be a
                // ConstraintLayout, or it throws ClassCastException.
                ConstraintLayout.LayoutParams lineLayParams = (ConstraintLayout.LayoutParams) authNameContainer.getLayoutParams();
                lineLayParams.topMargin = (int) (getApplicationContext().getResources().getDisplayMetrics().density * 20 + 0.5f);
                authNameContainer.setLayoutParams(lineLayParams);
            } else {
                ConstraintLayout.LayoutParams lineLayParams = (ConstraintLayout.LayoutParams) authNameContainer.getLayoutParams();
                lineLayParams.topMargin = (int) (getApplicationContext().getResources().getDisplayMetrics().density * 8 + 0.5f);
                authNameContainer.setLayoutParams(lineLayParams);
            }

            // Final so the click listener below captures this row's config.
            final AuthConfigsDto config = authConfigs.get(position);
            value.setText(config.getOrganizationName());


            authNameContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug( "点击了Ding组织:" + config.toString());
                    selectedConfig  = config;
                    // The choice is stored in a static field of CustomApplication as well as in
                    // selectedConfig.
                    CustomApplication.dingAuthDto = selectedConfig;
                    // Each login parameter is copied one for one from the selected config.
                    AuthLoginParam.AuthLoginParamBuilder builder = AuthLoginParam.AuthLoginParamBuilder.newBuilder();
                    builder.appId(selectedConfig.getAppId());
                    builder.redirectUri(selectedConfig.getRedirectUri());
                    builder.responseType(selectedConfig.getResponseType());
                    builder.scope(selectedConfig.getScope());
                    builder.nonce(selectedConfig.getNonce());
                    builder.state(selectedConfig.getState());
                    builder.prompt(selectedConfig.getPrompt());
                    DDAuthApiFactory.createDDAuthApi(getApplicationContext(), builder.build()).authLogin();
                }});

            return authListRow;
        }
    }

    public AuthConfigAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ding_auth_list_activity);

        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ListView list = findViewById(R.id.auth_list);
        Intent intent = getIntent();

        // Returns null when the intent has no "AuthConfigs" extra.
        authConfigs =  intent.getParcelableArrayListExtra("AuthConfigs");
        if (authConfigs != null && authConfigs.size() > 0) {
            adapter = new AuthConfigAdapter();
            list.setAdapter(adapter);
        }
    }

    /**
     * Consumes every menu item and closes only on Home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

}

/*
 * Tool screen with a text input and three buttons, each starting its work on a new background
 * Thread. The check button passes the typed text to InputCheckTask. The other two give the
 * application instance to StartDiagnosisTask or DiagnosisPackTask together with a callback built
 * from this activity. Each button disables itself before its thread starts, and nothing in this
 * class turns any of them back on.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.account.DispatchResultCallbackA;
import app.account.DispatchResultCallbackB;
import app.account.InputCheckTask;
import app.account.StartDiagnosisTask;
import app.account.DiagnosisPackTask;
import app.common.StringUtils;

public class DispatchActivity extends BaseActivity {
    public EditText inputEdit;
    public TextView resultText;
    public Button checkButton;
    public Button startCaptureButton;
    public Button packButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dispatch_activity);

        Toolbar topBar = findViewById(R.id.dispatch_toolbar);
        setSupportActionBar(topBar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        inputEdit = (EditText)findViewById(R.id.input_edit);
        resultText = (TextView) findViewById(R.id.result_text);
        checkButton = (Button) findViewById(R.id.check_button);
        startCaptureButton = (Button) findViewById(R.id.disp_btn_A);
        packButton = (Button) findViewById(R.id.disp_btn_B);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling first stops a double tap from starting a second thread.
                checkButton.setEnabled(false);
                // The text is read on the UI thread before the thread starts, so the task never
                // touches the EditText.
                String input = StringUtils.getText(inputEdit);
                Thread task = new Thread(new InputCheckTask(DispatchActivity.this,input));
                task.start();
            }
        });

        startCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCaptureButton.setEnabled(false);
                // The same application instance is passed twice, once as the app and once as the
                // context.
                CustomApplication myApp = CustomApplication.instance;
                // The callback holds this activity, which is how results get back to the screen
                // from the worker thread.
                DispatchResultCallbackA callbackA = new DispatchResultCallbackA(DispatchActivity.this);
                CustomApplication context = CustomApplication.instance;
                Thread task = new Thread(new StartDiagnosisTask(myApp, context, callbackA));
                task.start();
            }
        });
        packButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                packButton.setEnabled(false);
                CustomApplication myApp = CustomApplication.instance;
                DispatchResultCallbackB callbackB = new DispatchResultCallbackB(DispatchActivity.this);
                CustomApplication context = CustomApplication.instance;
                Thread task = new Thread(new DiagnosisPackTask(myApp,context, callbackB));
                task.start();
            }
        });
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

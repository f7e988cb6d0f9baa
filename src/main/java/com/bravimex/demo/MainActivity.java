/*
 * The app's launcher. Its one button opens ConnectDev with the extras that screen reads, and the
 * connFlag that ConnectDev hands back on back is kept for the next opening.
 */
package com.bravimex.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

/**
 * 主界面(Activity)
 *
 *
 */
public class MainActivity extends Activity {

    private boolean connFlag = false;//连接状態

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.BtConnectDev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is known of the devices before a search, so the list starts empty.
                Intent intent = new Intent(MainActivity.this, ConnectDev.class);
                intent.putExtra("connFlag", connFlag);
                intent.putStringArrayListExtra("deviceList", new ArrayList<String>());
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            connFlag = data.getBooleanExtra("connFlag", false);
        }
    }
}

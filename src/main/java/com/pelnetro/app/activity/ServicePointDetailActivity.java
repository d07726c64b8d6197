/*
 * Shows one service point's details from the launching Intent's extras, and opens a map of it when
 * the address is tapped. onCreate first binds the views in initView, then fills them from the
 * extras. It keeps the name and coordinates in fields that onClick later forwards to
 * ServicePointMapActivity under the keys that activity reads.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.app.R;

public class ServicePointDetailActivity extends Activity implements View.OnClickListener{
    TextView name, address, openTime, info;
    ImageView image;
    private double lat;
    private double lng;
    private String servicePointName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_point_detail);

        // Must run before the setText calls below, since the view fields stay null until initView
        // looks them up.
        initView();
        Intent intent = getIntent();
        servicePointName = intent.getStringExtra("servicePointName");
        String servicePointAddress = intent.getStringExtra("servicePointAddress");
        String servicePointOpenTime = intent.getStringExtra("openTime");
        String serviceInfo = intent.getStringExtra("serviceInfo");
        // Missing coordinate extras default to 0; the latitude arrives under the key "lan", which
        // matches what the list screen writes.
        lat = intent.getDoubleExtra("lan", 0);
        lng = intent.getDoubleExtra("lng", 0);
        image.setImageDrawable(this.getResources().getDrawable(R.drawable.pelnetro_big_logo));
        name.setText(servicePointName);
        address.setText(servicePointAddress);
        openTime.setText(servicePointOpenTime);
        info.setText(serviceInfo);
    }

    @Override
    public void onClick(View v) {
        // Only the address view registers this listener, so this runs when the address is tapped.
        Intent intent = new Intent(ServicePointDetailActivity.this, ServicePointMapActivity.class);
        intent.putExtra("lan", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("name", servicePointName);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.service_point_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(getString(R.string.title_activity_service_point_detail));
        image = (ImageView) findViewById(R.id.service_point_image);
        name = (TextView) findViewById(R.id.service_point_name);
        address = (TextView) findViewById(R.id.service_point_address);
        openTime = (TextView) findViewById(R.id.service_point_open_time);
        info = (TextView) findViewById(R.id.service_point_info);
        address.setOnClickListener(this);
    }

    /**
     * Has the public void method(View) shape of a click callback and simply closes this screen.
     */
    public void finish(View view){
        super.finish();
    }
}

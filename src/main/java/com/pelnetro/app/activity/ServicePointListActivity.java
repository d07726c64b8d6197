/*
 * Lists a fixed set of service points and opens the detail screen for the one tapped. The point
 * data lives in parallel arrays, and an anonymous BaseAdapter renders names and addresses from
 * them. onItemClick packs the same index's name, address and coordinates, plus opening-hours and
 * service text shared by all points, into extras for ServicePointDetailActivity.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.R;

public class ServicePointListActivity extends Activity implements AdapterView.OnItemClickListener{
    ListView listView;
    /**
     * These four arrays are parallel: index i in each describes the same point. getCount uses only
     * servicePointName.length while getView and onItemClick index all of them, so a shorter array
     * throws. Example: position 1 yields lat 23.715059 and lng 113.031308.
     */
    String[] servicePointName = {"新城营业厅", "名都营业厅", "清新营业厅"};
    String[] servicePointAddress = {"示例一路1号 （示例大厦一层商铺）", "示例二路2号 （示例广场旁）", "示例三路3号 （示例公园旁）"};
    double[] lat = {23.696068, 23.715059, 23.737553};
    double[] lng = {113.054979, 113.031308, 113.027412};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_point_list);

        // Must precede setAdapter, since listView is null until initView finds it.
        initView();
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return servicePointName.length;
            }

            @Override
            public Object getItem(int position) {
                return servicePointName[position];
            }

            @Override
            public long getItemId(int position) {
                // Row ids are just positions, so an id stays tied to a point only while the arrays
                // keep their order.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view  = convertView;
                // A recycled row already has the inflated layout, so only a null convertView
                // inflates; passing parent with false gives the row the parent's layout params
                // without attaching it, which ListView does itself.
                if(convertView == null) {
                    view = getLayoutInflater().inflate(R.layout.service_point_list_items, parent, false);
                }
                ImageView image = (ImageView) view.findViewById(R.id.service_point_image);
                TextView name = (TextView) view.findViewById(R.id.service_point_name);
                TextView address = (TextView) view.findViewById(R.id.service_point_address);
                image.setImageDrawable(ServicePointListActivity.this.getResources().getDrawable(R.drawable.ic_service_point));
                // Each field is reset on every call, because a recycled row still shows the text
                // of the position it last held.
                name.setText(servicePointName[position]);
                address.setText(servicePointAddress[position]);
                return view;
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(ServicePointListActivity.this, ServicePointDetailActivity.class);
        // These keys must match the getStringExtra and getDoubleExtra keys in
        // ServicePointDetailActivity, or the detail screen gets null text and zero coordinates.
        intent.putExtra("servicePointName", servicePointName[position]);
        intent.putExtra("servicePointAddress", servicePointAddress[position]);
        // Opening hours and service text are the same for every point; only name, address and
        // coordinates depend on position.
        intent.putExtra("openTime", "营业时间：\r\n周一至周五：8:30—12:00 14:30—17:30\r\n周六、周日：8:30—12:00 14:30—17:00");
        intent.putExtra("serviceInfo", "服务信息：\r\n市民卡业务，老人卡业务、学生卡业务，市民卡挂失补办，旅游卡购买，业务咨询等。");
        // Position 0, for example, sends lan 23.696068 and lng 113.054979.
        intent.putExtra("lan", lat[position]);
        intent.putExtra("lng", lng[position]);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.service_point_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        TextView activityTitle = (TextView) findViewById(R.id.activity_title);
        activityTitle.setText(getString(R.string.title_activity_service_point_list));
        listView = (ListView) findViewById(R.id.service_point_list);
    }

    /**
     * Click-callback shaped overload that just closes the list screen.
     */
    public void finish(View view){
        super.finish();
    }
}

/*
 * Shows one message whose title, creation time and content arrive as byte-array extras, decoded
 * back to strings with the platform charset. Tapping the content opens WebViewActivity on the
 * message's link, but only when that link is not empty. If the extras also carry an IntentBinder
 * under "messageBinder", its workInNewIntent runs once the views are filled; the message list uses
 * this to mark the message as read.
 */
package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelnetro.app.R;
import com.pelnetro.app.model.IntentBinder;

public class UserMessageDetailActivity extends Activity
{
    TextView messageTitle;
    TextView messageTime;
    TextView messageContent;
    /**
     * Kept so the click listener can read the "messageLink" extra at the moment the content is
     * tapped.
     */
    private Bundle bundle;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_message_detail);
        initView();

        //获取Intent传递过来的参数
        Intent intent=this.getIntent();
        bundle=intent.getExtras();
        // Bundle.getBinder needs API 18, hence the NewApi suppression. It is the sender's IntentBinder
        // only while the sender's process lives; an Intent restored after the process was killed
        // brings no such object.
        IBinder intentBinder=bundle.getBinder("messageBinder");
        messageTitle.setText(new String(bundle.getByteArray("messageTitle")));
        messageTime.setText(new String(bundle.getByteArray("createTime")));
        messageContent.setText(new String(bundle.getByteArray("messageContent")));
        messageContent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The message list sends a null link as an empty byte array, which decodes to ""
                // here, so taps on such messages do nothing.
                String messageLink=new String(bundle.getByteArray("messageLink"));
                if(!messageLink.equals(""))
                {
                    Intent intent=new Intent(UserMessageDetailActivity.this,WebViewActivity.class);
                    // WebViewActivity receives an empty title and the link as "url".
                    intent.putExtra("title","");
                    intent.putExtra("url", messageLink);
                    startActivity(intent);
                }

            }
        });
        // A null binder fails this check, so nothing is marked when no IntentBinder arrived.
        if(intentBinder instanceof IntentBinder)
        {
            ((IntentBinder)intentBinder).workInNewIntent();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_message_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initView()
    {
        TextView title_text=(TextView)findViewById(R.id.activity_title);
        title_text.setText(getString(R.string.title_activity_user_message_detail));
            messageTitle=(TextView)findViewById(R.id.message_title);
            messageTime=(TextView)findViewById(R.id.message_time);
            messageContent=(TextView)findViewById(R.id.message_content);

    }
    public void finish(View view)
    {
        super.finish();
    }
}

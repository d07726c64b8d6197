/*
 * Lists the logged-in user's messages from MessageContentProvider, newest first, and lets the user
 * open, mark as read or delete each one. Rows are copied into dataList as maps; MyAdapter renders
 * them, and onItemClick and the context menu index them by list position. A UserMessage subclass
 * carries the chosen message id and opens the detail screen. With no logged-in user the activity
 * first launches LoginActivity and loads the list only after a successful login, otherwise it
 * closes. A ContentObserver on the provider reloads dataList on each change it is told about and
 * is unregistered in onDestroy.
 */
package com.pelnetro.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.model.IntentBinder;
import com.pelnetro.app.model.UserMessage;
import com.pelnetro.app.provider.MessageContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserMessageListActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Each map holds one provider row under the keys _id, messageTitle, messageContent,
     * messageStatus (an Integer, 0 for unread), messageLink and createTime. Every reload replaces
     * the list rather than editing it; MyAdapter reads this field on each call, so it always sees
     * the newest list.
     */
    private List<Map<String,Object>> dataList=new ArrayList<Map<String, Object>>();
    private UserMessage message;

    ListView listView;
    TextView tips;
    /**
     * 0 means no user is logged in, which onCreate answers by sending the user to LoginActivity.
     */
    private int userId;
    private ContentResolver cr;

    public final int UPDATE_MESSAGE=458753;
    static Handler handler;
    Dialog dialog;
    /**
     * Kept so onDestroy can unregister the same observer that initView registered.
     */
    private ContentObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_message_list);
        userId = DBHelper.getLoginUserId(UserMessageListActivity.this);
            // initView must run before getUserMessage, because it sets cr, which the query uses.
            initView();
            // The message id must be set on this object before openMessage, readMessage or
            // deleteMessage is called; onItemClick and onContextItemSelected do so.
            message=new UserMessage(UserMessageListActivity.this)
            {
                @SuppressLint("NewApi")
                @Override
                public void openMessage()
                {
                    Map<String,Object> data=new HashMap<String, Object>();
                    // Finds the row whose _id matches the current message id by a linear scan and
                    // copies its entries.
                    for(Map<String,Object> temp:dataList)
                    {
                        if(this.getMessageId()==Integer.parseInt(temp.get("_id").toString()))
                        {
                            data.putAll(temp);
                            break;
                        }
                    }
                    Intent intent=new Intent(UserMessageListActivity.this,UserMessageDetailActivity.class);
                    Bundle bundle=new Bundle();
                    Set<String> keySet=data.keySet();
                    for(Iterator<String> it=keySet.iterator();it.hasNext();)
                    {
                        String key=it.next();
                        // Every value is sent as the bytes of its string form, and a null value as
                        // an empty array. For example, status 0 becomes the bytes of "0", and a
                        // null link becomes empty, which the detail screen reads as "".
                        byte [] bytes=data.get(key)==null?new String().getBytes() : data.get(key).toString().getBytes();
                        bundle.putByteArray(key,bytes);
                    }
                    //详情页打开时，将未读消息标记为已读
                    IntentBinder binder=new IntentBinder()
                    {
                        @Override
                        public void workInNewIntent()
                        {
                            int status=Integer.parseInt(data.get("messageStatus").toString());
                            if(status==0)
                            {
                                Uri  uri=MessageContentProvider.CONTENT_URI;
                                ContentValues values=new ContentValues();
                                values.put("messageStatus",1);
                                String where="_id=?";
                                String [] selectArgs=new String[]{data.get("_id").toString()};
                                cr.update(uri,values,where,selectArgs);
                            }
                        }
                    };
                    bundle.putBinder("messageBinder",binder);
                    intent.putExtras(bundle);
                    UserMessageListActivity.this.startActivity(intent);
                }
            };
            if(userId==0)
            {
                Intent loginIntent=new Intent(this,LoginActivity.class);
                startActivityForResult(loginIntent, PersonalFragment.USER_LOGIN);
            }
            else
            {
                dataList=getUserMessage();
                listView.setAdapter(new MyAdapter());
                listView.setOnItemClickListener(this);
                if(dataList.size()>0)
                {
                    tips.setText("");
                    tips.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }else
                {
                    listView.setVisibility(View.GONE);
                    tips.setText("没有消息~");
                    tips.setVisibility(View.VISIBLE);
                }
            }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        userId=DBHelper.getLoginUserId(UserMessageListActivity.this);
        // Loading requires all three conditions: the login request code, RESULT_OK and a stored
        // user id above 0. Any other outcome, including a cancelled login, closes this screen.
        if(requestCode==PersonalFragment.USER_LOGIN&&resultCode==RESULT_OK&&userId>0)
        {
            dataList=getUserMessage();
            listView.setAdapter(new MyAdapter());
            listView.setOnItemClickListener(this);
            if(dataList.size()>0)
            {
                tips.setText("");
                tips.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }else
            {
                listView.setVisibility(View.GONE);
                tips.setText("没有消息~");
                tips.setVisibility(View.VISIBLE);
            }
            // Sets the static PersonalFragment.modify flag after a successful login here.
            PersonalFragment.modify=true;
        }else
        {
            finish();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
       // The clicked position indexes dataList directly, matching MyAdapter, whose getItem and
       // getItemId use the same position.
       int messageId=Integer.parseInt(dataList.get(position).get("_id").toString());
        message.setMessageId(messageId);
        message.openMessage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_message_list, menu);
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

    //处理上下文菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0, 1 and 2 are the switch cases in onContextItemSelected: mark as read, delete
        // and view.
        menu.add(0,0,0,"标记已读");
        menu.add(0,1,1,"删除消息");
        menu.add(0,2,2,"查看消息");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu info carries the long-pressed row's position, which is available because
        // initView registered the list for context menus.
        AdapterView.AdapterContextMenuInfo menuInfo=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Map<String,Object> data=dataList.get(menuInfo.position);
        int messageId=Integer.parseInt(data.get("_id").toString());
        // Set before the switch so every branch acts on this row's id, including the delete that
        // is confirmed later in the dialog.
        message.setMessageId(messageId);
        switch (item.getItemId())
        {
            case 0:
                int status=Integer.parseInt(data.get("messageStatus").toString());
                // Only unread rows (status 0) are marked and confirmed with a toast; an already
                // read row does nothing.
                if(status==0)
                {
                   message.readMessage();
                   Toast.makeText(UserMessageListActivity.this,"标记已读成功~",Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                    AlertDialog.Builder builder=new AlertDialog.Builder(this);
                    builder.setTitle("请确认操作").setIcon(getResources().getDrawable(R.drawable.ic_question)).setMessage("是否确认删除该消息？");
                        builder.setPositiveButton("确认",new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                message.deleteMessage();
                                Toast.makeText(UserMessageListActivity.this,"消息册除成功~",Toast.LENGTH_SHORT).show();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                dialogInterface.dismiss();
                            }
                        });
                        Dialog dialog=builder.create();
                        // Touching outside the dialog does not close it.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                break;
            case 2:
                message.openMessage();
                break;

        }
            return super.onContextItemSelected(item);
    }

    class MyAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return dataList.size();
        }

        @Override
        public Object getItem(int i)
        {
            return dataList.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // Reuses the recycled row view when the list passes one, and inflates a new one only
            // when none is given.
            if(view==null)
            {
                view=getLayoutInflater().inflate(R.layout.message_list_item,viewGroup,false);
            }
            ImageView imageView=(ImageView)view.findViewById(R.id.new_message_tag);
            TextView titleView=(TextView)view.findViewById(R.id.message_title);
            TextView infoView=(TextView)view.findViewById(R.id.message_info);

            Map<String,Object> data=dataList.get(i);
            String title=data.get("messageTitle").toString();
            String info=data.get("messageContent").toString();
            int status=Integer.parseInt(data.get("messageStatus").toString());
            titleView.setText(title);
            infoView.setText(info);

            // Unread rows (status 0) show the badge drawable, while read rows get the plain white
            // color, so the badge disappears once a message is marked read.
            int id=status==0?R.drawable.ic_msg_count_bg:R.color.bg_white;
            imageView.setImageDrawable(getResources().getDrawable(id));
            return view;
        }
    }

    /**
     * 获取消息列表
     * @return 消息列表
     */
    private List<Map<String,Object>> getUserMessage()
    {
        // Queries only this user's rows, sorted by _id descending so the newest stored message
        // comes first. messageStatus is read as an int and the other columns as strings, and the
        // cursor is closed after the loop.
        List<Map<String,Object>> list=new ArrayList<Map<String, Object>>();
        Uri uri= MessageContentProvider.CONTENT_URI;
        String where="userId=?";
        String [] selectArgs=new String[]{String.valueOf(userId)};
        String sortOrder="_id desc";
        Cursor cursor=cr.query(uri,null,where,selectArgs,sortOrder);
            while (cursor.moveToNext())
            {
                Map<String,Object> data=new HashMap<String, Object>();
                data.put("_id",cursor.getString(cursor.getColumnIndex("_id")));
                data.put("messageTitle",cursor.getString(cursor.getColumnIndex("messageTitle")));
                data.put("messageContent",cursor.getString(cursor.getColumnIndex("messageContent")));
                data.put("messageStatus",cursor.getInt(cursor.getColumnIndex("messageStatus")));
                data.put("messageLink",cursor.getString(cursor.getColumnIndex("messageLink")));
                data.put("createTime",cursor.getString(cursor.getColumnIndex("createTime")));
                list.add(data);
            }
        cursor.close();

        return list;
    }

    /*
     *初始化布局组件
     */
    public void initView()
    {
        TextView title_text=(TextView)findViewById(R.id.activity_title);
        title_text.setText(getString(R.string.title_activity_user_message_list));
        listView=(ListView)findViewById(R.id.message_list_view);
        // Starts with the empty dataList so an adapter exists before loading; the observer later
        // casts getAdapter() back to MyAdapter.
        listView.setAdapter(new MyAdapter());
        registerForContextMenu(listView);//注册上下文菜单
        tips=(TextView)findViewById(R.id.tips);
            cr=this.getContentResolver();

        Uri uri=MessageContentProvider.CONTENT_URI;
        // notifyForDescendants is true, so changes to URIs below CONTENT_URI also trigger the
        // observer. The Handler created here on the main thread makes onChange run on the UI
        // thread, where it may touch the views.
        cr.registerContentObserver(uri, true, observer=new ContentObserver(new Handler())
        {
            @Override
            public boolean deliverSelfNotifications()
            {
                return true;
            }

            @Override
            public void onChange(boolean selfChange)
            {
                super.onChange(selfChange);
                // Reloads the whole list and shows either the list or the "no messages" tip before
                // telling the adapter to redraw.
                dataList=getUserMessage();
                if(dataList.size()>0)
                {
                    listView.setVisibility(View.VISIBLE);
                    tips.setVisibility(View.GONE);
                    tips.setText("");
                }else
                {
                    listView.setVisibility(View.GONE);
                    tips.setText("没有消息~");
                    tips.setVisibility(View.VISIBLE);
                }
                MyAdapter myAdapter=(MyAdapter)listView.getAdapter();
                myAdapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops provider changes from triggering reloads for this activity once it is destroyed.
        cr.unregisterContentObserver(observer);
    }
    public void finish(View view)
    {
        super.finish();
    }
}

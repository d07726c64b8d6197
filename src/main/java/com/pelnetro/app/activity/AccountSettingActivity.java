/*
 * Shows an account settings list with three rows, for changing the head image, the nickname and
 * the password of the user whose id comes in the launching Intent. onCreate loads the nickname and
 * the head image file name from the local WebUser table. Row clicks start an image picker, a
 * nickname dialog or UpdatePasswordActivity. Results return through onActivityResult or the static
 * handler, which write successful changes to WebUser, rebuild the list adapter and set
 * PersonalFragment.modify. The database is opened for each step and closed right after it.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.model.HeadImageInfo;
import com.pelnetro.app.model.NickNameInfo;
import com.pelnetro.app.model.UserInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingActivity extends Activity implements AdapterView
        .OnItemClickListener {

    /**
     * The order matters: positions 0, 1 and 2 are what onItemClick and MyAdapter.getView switch
     * on.
     */
    private String[] listData = {"修改头像", "修改昵称", "修改密码"};//列表数据
    /**
     * 0 when the Intent carries no userId extra.
     */
    private int userId;//用户Id
    private SQLiteDatabase db;//数据库对象
    private DBHelper dbHelper;//SQLiteOpenHelper
    private String userName;//用户昵称
    /**
     * A file name inside the app's private files directory, read by getView through openFileInput;
     * it stays null if no logged-in row was found.
     */
    private String imageName;//本地头像名
    private String password;//用户密码

    //定义处理消息码常量
    public static final int UPDATE_NICK_NAME = 12304;//处理修改昵称的消息码
    /**
     * Request code for UpdatePasswordActivity; the handler has no case for it.
     */
    public static final int UPDATE_PASSWORD = 12305;//处理修改密码成功之后返回的消息码
    /**
     * Used both as the image picker's request code and as the Message.what that the upload thread
     * sends to handler.
     */
    public static final int UPDATE_HEAD_IMAGE = 12306;//处理修改头像的消息码

    ListView listView;//设置列表控件
    /**
     * Static and reassigned on every onCreate. NickNameInfo receives the instance that is current
     * when the dialog is confirmed, and the upload thread reads the field when it sends.
     */
    static Handler handler;//Handler对象
    /**
     * Kept as a field so the handler can read the entered name after the server answers.
     */
    EditText editText;//修改昵称文本框
    LinearLayout progressBar;//进度条控件

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_setting);
        initView();//调用初始化方法
        userId = getIntent().getIntExtra("userId", 0);
        dbHelper = new DBHelper(this, "pelnetro.db", null, 1);
        db = dbHelper.getReadableDatabase();
        // Only a row with loginStatus 1 counts; if none matches, userName and imageName stay null.
        String sql = "select * from WebUser where userId=? and loginStatus=?";
        Cursor cursor = db.rawQuery(sql, new String[]{String
                .valueOf(userId), "1"});
        if (cursor.moveToFirst()) {
            userName = cursor.getString(cursor.getColumnIndex("userName"));
            imageName = cursor.getString(cursor.getColumnIndex("headImage"));
        }
        cursor.close();
        db.close();
        listView.setAdapter(new MyAdapter());
        listView.setOnItemClickListener(this);//设置列表的条目的点击监听器
        // Created in onCreate on the main thread, so handleMessage runs there and may touch views
        // even when the message was sent from a worker thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every message hides the progress bar, including unknown codes that fall to
                // default.
                progressBar.setVisibility(View.GONE);//隐藏进度条
                switch (msg.what) {
                    case UPDATE_NICK_NAME://处理修改昵称返回的消息
                        // obj is parsed as JSON with an int code and a string message. Code 1
                        // means the name was accepted, and the message is shown as a toast either
                        // way.
                        String result = msg.obj.toString();
                        try {
                            JSONObject object = new JSONObject(result);
                            int code = object.getInt("code");
                            String message = object.getString("message");
                            if (code == 1) {//更新昵称成功
                                // The new name is read again from editText, which still holds what
                                // was typed when the dialog was confirmed.
                                userName = editText.getText().toString();
                                db = dbHelper.getWritableDatabase();
                                String sql = "update WebUser set userName=? " +
                                        "where userId=?";
                                db.execSQL(sql, new Object[]{userName,
                                        userId});
                                db.close();
                                // A fresh adapter redraws the list, so row 1 shows the new name.
                                listView.setAdapter(new MyAdapter());
                                PersonalFragment.modify = true;
                            }
                            Toast.makeText(AccountSettingActivity.this,
                                    message, Toast.LENGTH_SHORT).show();
                        } catch (SQLException e) {
                            e.printStackTrace();
                            db.close();//关闭数据库
                        } catch (JSONException e) {
                            // Malformed JSON shows no toast; only the stack trace is printed.
                            e.printStackTrace();
                        }
                        break;
                    case UPDATE_HEAD_IMAGE://修改头像
                        // arg1 is the status that HeadImageInfo.updateInfo returned; on 1, obj
                        // carries the saved file name.
                        int status = msg.arg1;
                        if (status == 1) {//1:成功
                            //更新用户图像数据表
                            try {
                                db = dbHelper.getWritableDatabase();
                                String sql = "update WebUser set headImage=?" +
                                        " " +
                                        "where userId=?";
                                db.execSQL(sql, new Object[]{msg.obj.toString
                                        (), userId});
                            } catch (SQLException e) {
                                e.printStackTrace();
                                Toast.makeText(AccountSettingActivity.this,
                                        "修改用户数据库失败~", Toast.LENGTH_SHORT)
                                        .show();
                            } finally {
                                db.close();
                            }
                            // imageName and the list update even if the SQL update failed, so the
                            // new picture shows until the next onCreate reads the stored name
                            // back.
                            imageName = msg.obj.toString();
                            listView.setAdapter(new MyAdapter());
                            PersonalFragment.modify = true;
                        } else {
                            Toast.makeText(AccountSettingActivity.this, "更新头像失败~",
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (position) {
            case 0://修改头像
                Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.setType("image/*");
                /* 使用Intent.ACTION_GET_CONTENT这个Action */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra("return-data", true);
                /* 取得相片后返回本画面 */
                startActivityForResult(intent, UPDATE_HEAD_IMAGE);
                break;
            case 1://修改昵称
                //具有输入框的昵称修改对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View inputDialog = getLayoutInflater().inflate(R.layout
                                .input_dialog_item,
                        null);
                // Assigned to the field rather than a local variable because the handler reads it
                // after the reply.
                editText = (EditText) inputDialog.findViewById(R.id.edit_text);
                editText.setText(userName);//设置当前昵称
                builder.setView(inputDialog);
                builder.setPositiveButton("确定", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface
                                                dialogInterface, int i) {
                        progressBar.setVisibility(View.VISIBLE);//显示进度条
                        String newNickName = editText.getText().toString();
                        // handler is passed in, and only an UPDATE_NICK_NAME message on it writes
                        // the name locally and hides the progress bar shown above.
                        UserInfo userInfo = new NickNameInfo(handler);
                        userInfo.updateInfo(userId, newNickName);
                        dialogInterface.dismiss();//销毁对话框
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface
                                                dialogInterface, int i) {
                        dialogInterface.dismiss();//销毁对话框
                    }
                });
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);//点击对话框窗口外不销毁
                dialog.show();
                break;
            case 2://修改密码
                //跳转到修改密码窗口
                Intent intent2 = new Intent(this, UpdatePasswordActivity
                        .class);
                // UpdatePasswordActivity needs userId, and onActivityResult reads the new password
                // from its "password" extra.
                intent2.putExtra("userId", userId);
                startActivityForResult(intent2, UPDATE_PASSWORD);
                break;
            default:
                break;
        }
    }

    //该方法作用为接受所打开的activity传递的数据;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other codes, such as a cancelled pick, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode ==
                UPDATE_HEAD_IMAGE) {
            progressBar.setVisibility(View
                    .VISIBLE);//显示进度条
            Uri uri = data.getData();
            // A file path lets the image be decoded from disk; providers without one yield null,
            // and the Uri is read instead.
            String srcImagePath = getRealPathFromUri(uri);
            //文档或云端提供的图片没有路径，用Uri的最后一段作名字
            String srcImageName = srcImagePath == null ? uri.getLastPathSegment() : srcImagePath;
            // Keeps the last path segment and replaces its extension with the JPEG format's name.
            // For example, "/sdcard/DCIM/cat.png" gives "cat.png" and then "cat.JPEG". A name
            // without a dot just gets the suffix, and "a.b.png" becomes "a.b.JPEG".
            srcImageName = srcImageName.substring(srcImageName.lastIndexOf("/") + 1);
            final String destImageName = srcImageName.replaceFirst("\\.[^.]*$", "") + "." + Bitmap.CompressFormat
                    .JPEG.toString();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half the width and half the height, so 4000×3000
            // becomes 2000×1500.
            options.inSampleSize = 2;
            Bitmap headImage = srcImagePath == null ? null : BitmapFactory.decodeFile(srcImagePath,
                    options);
            try {
                if (headImage == null) {//没有路径或读不出时通过Uri读取
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // If this also yields null, compress below throws, and the catch reports the
                    // failure without uploading.
                    headImage = BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();
                }
                // MODE_PRIVATE replaces any earlier file of the same name in getFilesDir, which is
                // where getView later reads it.
                FileOutputStream outputStream = openFileOutput
                        (destImageName, Context.MODE_PRIVATE);
                headImage.compress(Bitmap.CompressFormat.JPEG, 100,
                        outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                progressBar.setVisibility(View.GONE);
                Toast.makeText(AccountSettingActivity.this, "更新头像失败~",
                        Toast.LENGTH_LONG).show();
                return;//图片没能存下，不上传
            }

            // The upload runs on a worker thread, and its result reaches the main thread as a
            // message, so views are touched only in handleMessage.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserInfo userInfo = new HeadImageInfo();
                    // The upload gets the full path, but obj carries only the name, because
                    // WebUser stores the name and openFileInput takes a name.
                    int status = userInfo.updateInfo(userId, getFilesDir() +
                            "/" + destImageName);
                    Message message = handler.obtainMessage();
                    message.what = UPDATE_HEAD_IMAGE;
                    message.arg1 = status;//状态码
                    message.obj = destImageName;//本地图像名
                    handler.sendMessage(message);
                }
            }).start();
        } else if (resultCode == Activity.RESULT_OK && requestCode ==
                UPDATE_PASSWORD) {
            password = data.getStringExtra("password");
            db = dbHelper.getWritableDatabase();
            // Clearing loginStatus and autoLogin forces a new login, and it also stops onCreate's
            // query from matching this user.
            String sql = "update WebUser set password=?,loginStatus=0," +
                    "autoLogin=0 where userId=?";
            db.execSQL(sql, new Object[]{password, userId});
            db.close();
            //设置PersonalFragment中的静态变量modify为true
            PersonalFragment.modify = true;
            //修改密码成功之后，跳转到登陆界面
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.account_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action, and other items get the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //    通过uri获取图片的绝对路径
    public String getRealPathFromUri(Uri contentUri) {
        // Reads the MediaStore DATA column for the Uri. It returns null when the cursor has no row
        // or the provider lacks that column.
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri,
                proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndex(proj[0]);//云端提供者可能没有这一列
            res = column_index < 0 ? null : cursor.getString(column_index);
        }
        return res;
    }

    //调用初始化控件方法
    public void initView() {
        // Must run after setContentView because it looks views up in that layout; onCreate calls
        // it before listView and progressBar are used.
        TextView textView = (TextView) findViewById(R.id.activity_title);
        textView.setText(getString(R.string.title_activity_account_setting));
        listView = (ListView) findViewById(R.id.list_view);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
    }

    //关闭当前界面
    public void finish(View view) {
        // Takes a View so it can serve as a click callback, and then ends the activity.
        super.finish();
    }

    //自定义该界面中列表所需的数据适配器
    class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return listData.length;
        }

        @Override
        public Object getItem(int position) {
            return listData[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup
                parent) {
            View view = null;
            // Reuses convertView when one is given, and inflates a new row only when the list has
            // none to recycle.
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout
                        .account_setting_item, parent, false);
            } else {
                view = convertView;
            }
            ImageView headImage = (ImageView) view.findViewById(R.id
                    .item_icon);
            TextView itemName = (TextView) view.findViewById(R.id.item_name);
            TextView itemDesc = (TextView) view.findViewById(R.id.item_desc);
            itemName.setText(listData[position]);//选项名
            if (position == 0) {
                //根据imageName从filesDir目录中读取图片，设置imageView的图片
                try {
                    InputStream inputStream = openFileInput(imageName);
                    BitmapFactory.Options newOpts = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
                            null, newOpts);
                    // decodeStream has filled outWidth and outHeight with the decoded size.
                    double w = newOpts.outWidth;
                    double h = newOpts.outHeight;
                    double ratio = w / h;
                    int width = 80;
                    // The width is fixed at 80 and the height keeps the aspect ratio: a 400×300
                    // image gives a ratio of 1.333 and a height of 60.
                    int height = (int) (width / ratio);//图片按比例缩放之后的高度;
                    Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap,
                            width, height, false);
                    if (resizeBitmap != bitmap) {//宽已是80时返回的就是原图
                        bitmap.recycle();
                    }
                    headImage.setImageBitmap(resizeBitmap);
                } catch (FileNotFoundException e) {
                    // A missing file leaves the icon as the layout provides it.
                    e.printStackTrace();
                }
            } else if (position == 1) {
                headImage.setVisibility(View.GONE);//隐藏当前控件
                // Row 1 shows the current nickname as its description.
                itemDesc.setText(userName);//设置当前昵称
            } else if (position == 2) {
                headImage.setVisibility(View.GONE);//隐藏当前控件
            }
            return view;
        }
    }
}

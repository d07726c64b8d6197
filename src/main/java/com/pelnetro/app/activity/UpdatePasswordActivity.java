/*
 * Lets a user change a password. Each of the three input fields has a clear button that shows only
 * while the field has text. The submit button validates the input, then hands the user id, old
 * password and new password to a PasswordInfo built with this activity's handler. The handler
 * later receives the JSON reply; on success it returns the new password to the caller as a
 * RESULT_OK result and closes the screen. The handler must exist before any submit click, which
 * onCreate ensures by building it right after initView wires the listeners.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.model.PasswordInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends Activity implements View.OnClickListener
{
    /**
     * Read from the launching Intent's "userId" extra; it is 0 when that extra is absent.
     */
    private int userId;
    private String passwordVal;
    private String rePasswordVal;
    /**
     * Kept from the submit click so the reply handler can put the same value into the result
     * Intent after the request returns, even if the field has changed since.
     */
    private String newPasswordVal;
    EditText password;
    EditText rePassword;
    EditText newPassword;
    ImageButton clearPassword;
    ImageButton clearRePassword;
    ImageButton clearNewPassword;
    /**
     * Static, so it is shared by every instance of this activity, and each onCreate replaces it
     * with a handler bound to the newest instance.
     */
    static Handler handler;
    Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_password);
        userId=this.getIntent().getIntExtra("userId",0);
            initView();
                //处理更新密码消息
                handler=new Handler()
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        super.handleMessage(msg);
                        // msg.obj must be a JSON text with an int "code" and a string "message".
                        // If parsing throws, any field not yet read keeps its default (code 0,
                        // empty message), so the screen stays open and the toast is empty.
                        // Messages with any other what value are parsed but otherwise ignored.
                        int what=msg.what;
                        String response=msg.obj.toString();
                        int code=0;
                        String message=new String();
                        try
                        {
                            JSONObject json=new JSONObject(response);
                            code=json.getInt("code");
                            message=json.getString("message");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        switch (what)
                        {
                            case AccountSettingActivity.UPDATE_PASSWORD:
                                // Only code 1 counts as success: the new password goes back to the
                                // caller under "password" and the activity finishes, while any
                                // other code keeps the screen open. The toast below is shown in
                                // both cases.
                                if(code==1)
                                {
                                    Intent intent=new Intent();
                                    intent.putExtra("password",newPasswordVal);
                                    setResult(RESULT_OK,intent);
                                    finish();
                                }
                                Toast.makeText(UpdatePasswordActivity.this,message,Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };

                // Puts the cursor in the old-password field when the screen opens; the
                // requestFocus result is only logged.
                password.setFocusable(true);
                boolean focused=password.requestFocus();
                Log.i("foc",focused+"");

    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.clear_password:
                password.getText().clear();
                break;
            case R.id.clear_re_password:
                rePassword.getText().clear();
                break;
            case R.id.clear_new_password:
                newPassword.getText().clear();
                break;
            // All three values are read at click time, and nothing is sent unless checkInput
            // accepts them.
            case R.id.submit_btn:
                passwordVal=password.getText().toString();
                rePasswordVal=rePassword.getText().toString();
                newPasswordVal=newPassword.getText().toString();
                boolean flag=checkInput(passwordVal,rePasswordVal,newPasswordVal);
                if(flag)
                {
                    PasswordInfo passwordInfo=new PasswordInfo(handler);
                    passwordInfo.updatePassword(userId,passwordVal,newPasswordVal);

                }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.update_password, menu);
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

    /**
     * Checks run in order, and only the first failure shows a toast: an empty old password, then a
     * new password that is not 6 to 16 ASCII letters or digits, then a confirmation that differs
     * from the new password. For example, "abc12" fails the pattern with five characters, while
     * "abc123" typed in both new fields passes and returns true. The old password is only checked
     * for being non-empty.
     */
    public boolean checkInput(String password,String rePassword,String newPassword)
    {
        boolean flag=false;
        String reg="^[0-9a-zA-Z]{6,16}$";
        if(password.length()==0)
        {
            Toast.makeText(this,"请输入原来的登录密码~",Toast.LENGTH_LONG).show();
        }else if (!newPassword.matches(reg))
        {
            Toast.makeText(this,"新密码为6-16位，并由数字或字母组合~",Toast.LENGTH_LONG).show();
        }
        else if(!newPassword.equals(rePassword))
        {
            Toast.makeText(this,"两次输入的密码不一致，请重新输入~",Toast.LENGTH_LONG).show();
        }else
        {
            flag=true;
        }
        return flag;
    }

    /**
     * 初始化控件
     */
    public void initView()
    {
        TextView title_text=(TextView)findViewById(R.id.activity_title);
        title_text.setText(getString(R.string.title_activity_update_password));
        password=(EditText)findViewById(R.id.password);
        rePassword=(EditText)findViewById(R.id.re_password);
        newPassword=(EditText)findViewById(R.id.new_password);
        clearPassword=(ImageButton)findViewById(R.id.clear_password);
        clearRePassword=(ImageButton)findViewById(R.id.clear_re_password);
        clearNewPassword=(ImageButton)findViewById(R.id.clear_new_password);
        button=(Button)findViewById(R.id.submit_btn);
        clearPassword.setOnClickListener(this);
        clearRePassword.setOnClickListener(this);
        clearNewPassword.setOnClickListener(this);
        button.setOnClickListener(this);
        // Each watcher is given the view id of the field it serves, so one class can drive all
        // three clear buttons.
        password.addTextChangedListener(new MyTextWatcher(R.id.password));
        rePassword.addTextChangedListener(new MyTextWatcher(R.id.re_password));
        newPassword.addTextChangedListener(new MyTextWatcher(R.id.new_password));
    }

    public void finish(View view)
    {
        super.finish();
    }

    /**
     * 监听输入框内容的变化
     */
    class MyTextWatcher implements TextWatcher
    {
        /**
         * View id of the watched field; it selects which clear button afterTextChanged toggles.
         */
        private int id;

        public MyTextWatcher(int id)
        {
            this.id=id;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {}

        @Override
        public void afterTextChanged(Editable s)
        {
            // A clear button is VISIBLE while its field holds at least one character and GONE when
            // the field is empty, including right after that button has emptied it.
            switch (id)
            {
                case R.id.password:
                    if(s.length()>0)
                    {
                        clearPassword.setVisibility(View.VISIBLE);
                    }else
                    {
                        clearPassword.setVisibility(View.GONE);
                    }
                    break;
                case R.id.re_password:
                    if(s.length()>0)
                    {
                        clearRePassword.setVisibility(View.VISIBLE);
                    }else
                    {
                        clearRePassword.setVisibility(View.GONE);
                    }
                    break;
                case R.id.new_password:
                    if(s.length()>0)
                    {
                        clearNewPassword.setVisibility(View.VISIBLE);
                    }else
                    {
                        clearNewPassword.setVisibility(View.GONE);
                    }
                    break;
            }

        }
    }
}

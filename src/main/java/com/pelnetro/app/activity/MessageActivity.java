/*
 * Shows a result screen built entirely from the launching intent's extras: an icon (ic_success
 * when "iconId" is absent), a title, a message, optional tips and one button labelled by
 * "btnTitle". Tapping the button starts the activity class passed as the serializable
 * "intentClass" extra and then finishes this screen, so every caller must supply that extra.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.app.R;

/**
 * 结果提示页：图标、标题、内容、提示（可选）和一个按钮，按钮打开intentClass
 */
public class MessageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		final Intent intent = getIntent();
		TextView activityTitle = (TextView) findViewById(R.id.activity_title);
		activityTitle.setText(getString(R.string.title_activity_message));
		((ImageView) findViewById(R.id.message_icon)).setImageResource(intent.getIntExtra("iconId", R.drawable.ic_success));
		((TextView) findViewById(R.id.message_title)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.message_content)).setText(intent.getStringExtra("message"));
		String tips = intent.getStringExtra("tips");
		// Without a "tips" extra, both the tips heading and its text are hidden rather than left
		// empty on screen.
		if (tips != null) {
			((TextView) findViewById(R.id.message_tips_content)).setText(tips);
		} else {
			findViewById(R.id.message_tips_title).setVisibility(View.GONE);
			findViewById(R.id.message_tips_content).setVisibility(View.GONE);
		}
		Button button = (Button) findViewById(R.id.message_button);
		button.setText(intent.getStringExtra("btnTitle"));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent target = new Intent(MessageActivity.this, (Class<?>) intent.getSerializableExtra("intentClass"));
				// CLEAR_TOP brings back an instance of the target already in the task and closes
				// the screens above it, instead of stacking a second copy.
				target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(target);
				finish();
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; it only finishes the screen.
	 */
	public void finish(View v) {
		super.finish();
	}
}

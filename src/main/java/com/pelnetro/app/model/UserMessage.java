/*
 * Marks or deletes one row of the messages content provider by _id, and leaves openMessage to
 * subclasses. setMessageId must be called first, since an id of 0 counts as unset and only shows a
 * toast.
 */
package com.pelnetro.app.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.pelnetro.app.provider.MessageContentProvider;

public abstract class UserMessage {
	
	private int messageId;
	private Context context;
	private ContentResolver cr;
	
	public UserMessage(Context context) {
		this.context = context;
		// The resolver is fetched once from the given context and reused by both operations.
		this.cr = this.context.getContentResolver();
	}
	
	public void readMessage() {
		if (messageId == 0) {
			Toast.makeText(context, "请设置消息ID~", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = MessageContentProvider.CONTENT_URI;
		ContentValues values = new ContentValues();
		// Sets messageStatus to 1 on the row whose _id matches; the id goes in through selection
		// args, not into the where text.
		values.put("messageStatus", 1);
		String where = "_id=?";
		String[] selectionArgs = { String.valueOf(messageId) };
		cr.update(uri, values, where, selectionArgs);
	}
	
	public abstract void openMessage();
	
	public void deleteMessage() {
		if (messageId == 0) {
			Toast.makeText(context, "请设置消息ID~", Toast.LENGTH_SHORT).show();
			return;
		}
		Uri uri = MessageContentProvider.CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put("messageStatus", 1);
		String where = "_id=?";
		String[] selectionArgs = { String.valueOf(messageId) };
		// Removes the row whose _id equals messageId, so id 7 deletes the row with _id 7.
		cr.delete(uri, where, selectionArgs);
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

}

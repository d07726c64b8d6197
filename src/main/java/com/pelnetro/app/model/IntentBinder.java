/*
 * Binder whose subclasses define the work that workInNewIntent runs.
 */
package com.pelnetro.app.model;

import android.os.Binder;

public abstract class IntentBinder extends Binder {

	public abstract void workInNewIntent();
	
}

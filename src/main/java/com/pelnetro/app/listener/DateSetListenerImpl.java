/*
 * Writes the picked date into an optional EditText as year-MM-dd with zero padding, and keeps the
 * raw values for the getters.
 */
package com.pelnetro.app.listener;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

public class DateSetListenerImpl implements DatePickerDialog.OnDateSetListener {

	private int year;
	private int month;
	private int day;
	
	private EditText editText;
	
	public DateSetListenerImpl(EditText editText) {
		this.editText = editText;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// DatePicker months start at zero, so one is added for display; monthOfYear 2 becomes
		// "03".
		String mStr;
		if (monthOfYear + 1 < 10)
			mStr = "0" + String.valueOf(monthOfYear + 1);
		else
			mStr = String.valueOf(monthOfYear + 1);
		String dStr;
		if (dayOfMonth < 10)
			dStr = "0" + String.valueOf(dayOfMonth);
		else
			dStr = String.valueOf(dayOfMonth);
		
		this.year = year;
		// The stored month stays zero-based, unlike the text, so March is stored as 2.
		this.month = monthOfYear;
		this.day = dayOfMonth;
		if (editText != null)
			editText.setText(year + "-" + mStr + "-" + dStr);
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

}

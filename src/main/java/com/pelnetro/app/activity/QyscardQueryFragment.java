/*
 * Collects a 16-character card number and optional start and end dates, runs CardQueryService on a
 * worker thread, and on success opens CardQueryResultActivity with the balance and any detail
 * rows. The service reports through the Handler built in onActivityCreated: what -1 carries text,
 * 0 means failure, and 1 carries a list of JSONObjects whose first is the balance reply and whose
 * optional second holds the detail rows. qyscardProgressBar is never looked up here; it must be
 * supplied through setQyscardProgressBar before a result arrives or the query button is tapped.
 */
package com.pelnetro.app.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnetro.app.R;
import com.pelnetro.app.listener.DateSetListenerImpl;
import com.pelnetro.app.service.CardQueryService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QyscardQueryFragment extends Fragment {
    
    private Handler handler;
    
    EditText cardNoEdt;
    EditText startDate;
    EditText endDate;
    Button queryBtn;
    private String cardNo;
    
    private Calendar calendar;
    private int startYear;
    private int startMonth;
    private int startDay;
    private int endYear;
    private int endMonth;
    private int endDay;
    DateSetListenerImpl startDateSetListener;
    DateSetListenerImpl endDateSetListener;
    
    private LinearLayout qyscardProgressBar;
    
    /**
     * Seeds both date pickers with today; Calendar months run 0 to 11, the range DatePickerDialog
     * expects.
     */
    public QyscardQueryFragment(){
        calendar = Calendar.getInstance();
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH);
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH);
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_qyscard_query, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        final Activity activity = getActivity();
        // Built before the button listeners are attached, so it exists whenever a query can start.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                qyscardProgressBar.setVisibility(View.GONE);
                
                if(msg.what == -1){
                    Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }else if(msg.what == 0){
                    Toast.makeText(activity, "\u67e5\u8be2\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5~", Toast.LENGTH_LONG).show();
                }else if(msg.what == 1){
                    try {
                        Intent intent = new Intent();
                        
                        // data is read via toString and parsed again, so it may arrive as a nested
                        // object or a JSON string; e.g. {"data":{"balance":"12.50"}} yields
                        // "12.50".
                        List<JSONObject> retList = (ArrayList<JSONObject>)msg.obj;
                        JSONObject balanceObj = retList.get(0);
                        JSONObject dataObj = new JSONObject(balanceObj.get("data").toString());
                        String balance = dataObj.getString("balance");
                        Log.i("balance", balance);
                        
                        intent.putExtra("cardNo", cardNo);
                        intent.putExtra("balance", balance);
                        
                        // Each cardDataList entry becomes a map of its keys to string values, e.g.
                        // {"amt":"3"} gives amt to "3"; the ArrayList of HashMaps is passed as a
                        // Serializable extra.
                        if(retList.size() > 1){
                            JSONObject detailObj = retList.get(1);
                            JSONObject dataDetailObj = new JSONObject(detailObj.get("data").toString());
                            JSONArray jsonArray = new JSONArray(dataDetailObj.get("cardDataList").toString());
                            
                            List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
                            for(int i=0;i<jsonArray.length();++i){
                                Map<String, String> tempMap = new HashMap<String, String>();
                                
                                JSONObject tempJson = jsonArray.getJSONObject(i);
                                Iterator<String> iterator = tempJson.keys();
                                while(iterator.hasNext()){
                                    String key = iterator.next();
                                    tempMap.put(key, tempJson.getString(key));
                                }
                                
                                dataList.add(tempMap);
                            }
                            
                            intent.putExtra("detailList", (Serializable)dataList);
                        }
                         
                        intent.setClass(activity, CardQueryResultActivity.class);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "\u67e5\u8be2\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5~", Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        
        cardNoEdt = (EditText)getView().findViewById(R.id.query_card_no);
        startDate = (EditText)getView().findViewById(R.id.start_date);
        endDate = (EditText)getView().findViewById(R.id.end_date);
        queryBtn = (Button)getView().findViewById(R.id.card_query_btn);
        
        startDateSetListener = new DateSetListenerImpl(startDate);
        endDateSetListener = new DateSetListenerImpl(endDate);
        
        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 0 from the listener is read as no date chosen yet, so the dialog reopens on
                // the last value kept, which starts as today.
                startYear = (startDateSetListener.getYear() == 0)?startYear:startDateSetListener.getYear();
                startMonth = (startDateSetListener.getMonth() == 0)?startMonth:startDateSetListener.getMonth();
                startDay = (startDateSetListener.getDay() == 0)?startDay:startDateSetListener.getDay();
                
                DatePickerDialog dateDialog = new DatePickerDialog(activity, startDateSetListener, startYear, startMonth, startDay);
                dateDialog.show();
            }
        });
        
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endYear = (endDateSetListener.getYear() == 0)?endYear:endDateSetListener.getYear();
                endMonth = (endDateSetListener.getMonth() == 0)?endMonth:endDateSetListener.getMonth();
                endDay = (endDateSetListener.getDay() == 0)?endDay:endDateSetListener.getDay();
                
                DatePickerDialog dateDialog = new DatePickerDialog(activity, endDateSetListener, endYear, endMonth, endDay);
                dateDialog.show();
            }
        });
        
        queryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cardNoEdt.getWindowToken(), 0);
                
                cardNo = cardNoEdt.getText().toString();
                String startDateStr = startDate.getText().toString();
                String endDateStr = endDate.getText().toString();
                // Only the length is checked, exactly 16 characters; the overlay is shown only
                // after this check passes.
                if(cardNo != null && cardNo.length() == 16){
                    qyscardProgressBar.setVisibility(View.VISIBLE);
                    
                    // Dates are sent only when both fields are filled; if either is empty, the
                    // card-only query runs.
                    if(startDateStr.length() > 0 && endDateStr.length() > 0){
                        CardQueryService cardQueryService = new CardQueryService(handler, cardNo, startDateStr, endDateStr);
                        new Thread(cardQueryService).start();
                    }else{
                        CardQueryService cardQueryService = new CardQueryService(handler, cardNo);
                        new Thread(cardQueryService).start();
                    }
                }else{
                    Toast.makeText(activity, "\u5361\u53f7\u9519\u8bef,\u8bf7\u91cd\u65b0\u8f93\u5165\uff01", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public LinearLayout getQyscardProgressBar() {
        return qyscardProgressBar;
    }

    public void setQyscardProgressBar(LinearLayout qyscardProgressBar) {
        this.qyscardProgressBar = qyscardProgressBar;
    }
}

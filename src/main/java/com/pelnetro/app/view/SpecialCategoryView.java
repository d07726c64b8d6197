/*
 * LinearLayout that builds all its children at once from an Adapter, one view per item with no
 * reuse, and forwards item clicks to an AdapterView.OnItemClickListener. The listener is looked up
 * at click time, so it may be set before or after setAdapter. Later changes to the adapter's data
 * show up only when setAdapter is called again, which replaces all children.
 */
package com.pelnetro.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * 专题分类自定义控件
 */
public class SpecialCategoryView extends LinearLayout {

	// item点击监听器
	private AdapterView.OnItemClickListener onItemClickListener;

	public SpecialCategoryView(Context context) {

		super(context);
	}

	public SpecialCategoryView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}
	
	public SpecialCategoryView(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
	}
	
	/**
     * 设置Adapter，用于加载视图对象不同的子组件内容
     * @param adapter 
     */
    public void setAdapter(final Adapter adapter){
        removeAllViews();// 再次设置时换掉原有的子项
        int counts = adapter.getCount();
        for (int i = 0; i < counts; i++) {

            // convertView is null, so the adapter always builds a fresh view for each item.
            final View item = adapter.getView(i, null, this);

            // Copied into a final local so each click listener keeps its own index.
            final int position = i;

            item.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                	  // With no listener set, clicks do nothing.
                	  if (onItemClickListener != null) {
                	      // The parent is passed as null because this view is not an AdapterView,
                	      // so listeners must not use that argument.
                	      onItemClickListener.onItemClick(null, item, position,
                                  adapter.getItemId(position));
                	  }
                }
            });

            addView(item);
        }
    }

    /**
     * 设置Item页的点击事件监听
     * 
     * @param listener
     *            Item页的点击监听器
     */
    public void setOnItemClickListener(
            AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

}

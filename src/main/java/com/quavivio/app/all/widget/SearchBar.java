/*
 * Combines an input field and a clear button into one search bar and reports two events to a
 * single listener: onSearch when the user submits, and onClear when the text becomes empty. A
 * submit can come from the Enter or Search key, or from the keyboard's done, search or none
 * action. Each of these goes through submitSearch, which notifies the listener and hides the
 * keyboard. The clear button's visibility tracks whether the field has text.
 */
package com.quavivio.app.all.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.app.all.R;

/**
 * 使用说明：写到xml中，自动填充。外部调用"setSearchbarEventListener"方法，设置回掉监听。
 */
public class SearchBar extends LinearLayout {
	/**
	 * Fetched once in initViews and used only to hide the keyboard after a submit.
	 */
	private InputMethodManager imm;

	/** 清除按钮 */
	private ImageButton delButton;

	private EditText inputEditText;

	private OnSearchBarEventListener eventListener;

	public ImageButton getDelBtn() {
		return delButton;
	}

	public EditText getInputEditText() {
		return inputEditText;
	}

	public void setSearchbarEventListener(OnSearchBarEventListener listener) {
		eventListener = listener;
	}
	
	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SearchBar(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutInflater.from(getContext()).inflate(R.layout.search_bar_layout, this,true);
		
		delButton = (ImageButton) findViewById(R.id.del_button);
		inputEditText = (EditText) findViewById(R.id.keyword);
		
		delButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the text also runs the watcher below, which calls onClear, so the
				// listener hears onClear from both calls.
				inputEditText.setText("");
				if(eventListener!=null){
					eventListener.onClear();
				}
			}
		});
		
		inputEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any change that leaves the field empty reports onClear, including the user
				// deleting the last character.
				if (inputEditText.getText().toString().length() > 0) {
					delButton.setVisibility(View.VISIBLE);
				} else {
					if(eventListener!=null){
						eventListener.onClear();
					}
					delButton.setVisibility(View.GONE);
				}
			}
		});
		
		inputEditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				boolean bConsumed = false;

				if (event != null) {
					// Only key-down is handled, so one press submits once rather than twice for
					// down and up.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_SEARCH:
						case KeyEvent.KEYCODE_ENTER:
							submitSearch();
							bConsumed = true;
							break;
						}
					}
				}

				return bConsumed;
			}
		});
		
		inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean bConsumed = false;
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
				case EditorInfo.IME_ACTION_SEARCH:
				// IME_ACTION_NONE is included, so keyboards that report no specific action still
				// submit.
				case EditorInfo.IME_ACTION_NONE:
					submitSearch();
					bConsumed = true;
					break;

				}
				return bConsumed;
			}
		});
	}
	
	public interface OnSearchBarEventListener{
		
		public void onSearch();
		
		public void onClear();
		
	}
	
	private void submitSearch() {
		if(eventListener!=null){
			eventListener.onSearch();
		}
		// Hides the keyboard after notifying, whether or not a listener is set.
		imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);// 隐藏输入法
	}
}

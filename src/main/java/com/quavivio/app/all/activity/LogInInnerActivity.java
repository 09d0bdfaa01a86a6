/*
 * Runs an account-name and password login screen that sends credentials through ActivityService
 * and, on a matching success, stores the returned CommunityUser in the app, opens
 * TabActionActivity and records the account in the "inner_user" preferences. Saved accounts are
 * kept under indexed keys with a running count, and a full-screen dialog lists them newest first.
 * Picking an account fills both fields and reuses the confirm click path to log in straight away.
 * The activity must be registered as a service callback in onCreate and removed in onDestroy, and
 * requestId ties each reply to the last login sent.
 */
package com.quavivio.app.all.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.app.all.AllOnlineApp;
import com.quavivio.app.all.R;
import com.quavivio.app.all.service.ActivityService;
import com.quavivio.app.framework.app.Result;
import com.quavivio.app.framework.util.CryptoUtils2;
import com.quavivio.app.framework.util.NetworkUtil;
import com.quavivio.app.newbusiness.model.response.CommunityUser;
import com.quavivio.app.util.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

public class LogInInnerActivity extends ExActivity implements
		View.OnClickListener, ActivityService.RequestCallback {
	/**
	 * Preference file and key prefixes: entry i is stored as user_name + i and user_pwd + i, and
	 * user_count holds how many entries exist.
	 */
	private final String prefsName = "inner_user";
	private final String userCountKey = "user_count";
	private final String userNameKey = "user_name";
	private final String userPwdKey = "user_pwd";
	/** 用户列表dialog */
	private Dialog userListDialog = null;
	/** 历史登录账户列表 */
	private List<SavedUser> savedUsers = new ArrayList<SavedUser>();
	/**
	 * Cached copy of user_count, refreshed by getSavedUserTotal; the list adapter uses it to spot
	 * the last row.
	 */
	private int savedUserCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inner_login);
		// 登录服务
		loginService = ActivityService.getInstance(this);
		// Registering before any login request is sent ensures the reply reaches callback;
		// onDestroy removes it again.
		loginService.addCallback(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		if (loginService != null) {
			loginService.removeCallback(this);
		}
		super.onDestroy();
	}
	
	private ImageButton backButton;
	private Button rightButton;
	private EditText nameInput, codeInput;
	private TextView confirmView;
	
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.actionbar_left);
		rightButton = (Button) findViewById(R.id.actionbar_right);
		nameInput = (EditText) findViewById(R.id.login_name);
		codeInput = (EditText) findViewById(R.id.login_code);
		confirmView = (TextView) findViewById(R.id.login_confirm);
		
		confirmView.setEnabled(false);
		
		backButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		confirmView.setOnClickListener(this);
		
		nameInput.addTextChangedListener(inputWatcher);
		
		// The history button is drawn white only when at least one account is saved, and greyed
		// otherwise.
		if(getSavedUserTotal()>0){
			rightButton.setTextColor(getResources().getColor(R.color.white));
		}else{
			rightButton.setTextColor(getResources().getColor(R.color.color_text_h));
		}
		
	}
	
	/**
	 * 监听输入框变化,更新点确定按钮的状态
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Only the name field is watched, so confirm is enabled by any non-empty name, even
			// with an empty password. Alpha 178 of 255 gives roughly 70% white for the disabled
			// look.
			if(nameInput.getText().length()<=0){ //未输入账号
				confirmView.setEnabled(false);
				confirmView.setTextColor(Color.argb(178, 255, 255, 255));
			}else{
				if(!confirmView.isEnabled()){
					confirmView.setEnabled(true);
					confirmView.setTextColor(Color.rgb(255, 255, 255));
				}
			}
		}
	};
	
	private LoadingDialog loadingDialog = null;
	private ActivityService loginService = null;
	/**
	 * Id returned by the latest login call; replies carrying any other id are ignored in callback.
	 */
	private int requestId = 0;
	
	private void showLoadingDialog() {
        loadingDialog = LoadingDialog.show(LogInInnerActivity.this, "", "登录中...", true, 60, new LoadingDialog.CancelListener() {

            @Override
            public void onTimeout(DialogInterface dialog) {
            }

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
    }

	private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismiss();
        }
    }
	
	/**
	 * Without a network, a toast is shown and neither the loading dialog nor a request is started.
	 */
	private void doLogin(String account, String pwd){
		if (!NetworkUtil.isNetworkAvailable(this)) {
			showToast(getString(R.string.network_error));
			return;
		}
		showLoadingDialog();
		requestId = loginService.login(hashCode(), account, pwd, 0);
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// Reading the total here also refreshes savedUserCount before the list dialog and its
		// adapter are built.
		case R.id.actionbar_right:
			if(getSavedUserTotal()>0)
				showTestUserList();
			else
				showToast("不在历史登录账户！");
			break;
		
		case R.id.actionbar_left:
			finish();
			break;
			
		// The isEnabled and length checks both stop a login when the name is empty, including when
		// this is called directly from fillLoginFields.
		case R.id.login_confirm:
			if (confirmView.isEnabled()) {
				final String userName = nameInput.getText().toString();
				String userPassword = codeInput.getText().toString();
				if (userName.length() > 0) {
					doLogin(userName, userPassword);
				}
			}
			break;
			
		// This id belongs to the back button inside the saved-user dialog, which shares this click
		// listener.
		case R.id.actionbar_left_list:
			if (userListDialog != null && userListDialog.isShowing()) {
				userListDialog.dismiss();
			}
			break;

		default:
			break;
		}
		
	}
	
	private void showToast(String msg){
		Toast.makeText(LogInInnerActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Only replies with apiCode 2573 and the id of the last request are handled; everything else
	 * falls through untouched.
	 */
	@Override
	public void callback(int requestId, Result result) {
		switch (result.apiCode) {
		case 2573:
			if (this.requestId == requestId) {
				if (result != null && result.success) {
					CommunityUser u = (CommunityUser) result.mResult;
					AllOnlineApp.setCommunityUser(u);
					Intent intent = new Intent(this, TabActionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("fromBoot", false);
					intent.putExtra("extra_launch_from_notification", false);
					startActivity(intent);
					finish();
					
					// The name and password are read back from the input fields, not from the
					// reply, and saved only after a successful login.
					showToast("登录成功");
					//保存登录账户
					
					saveUser(nameInput.getText().toString(), codeInput.getText().toString());
					
					dismissLoadingDialog();
				}else{
					// On failure the fields keep their contents, so the user can correct them and
					// retry.
					showToast("登录失败，请重试");
					dismissLoadingDialog();
				}
			}
			break;
			
		default:
			break;
		}
		
	}
	
	/**
     * 构建用户列表Dialog
     */
    private void showTestUserList() {
        // A new dialog is built on every open. The window is stretched to fill the screen after
        // show(), and the saved users are reloaded before the adapter reads them.
        userListDialog = new Dialog(this, R.style.MyDialogStyle);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_test_user_list, null);
        userListDialog.setContentView(view);
        userListDialog.show();
        WindowManager.LayoutParams params = userListDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        userListDialog.getWindow().setAttributes(params);
        loadSavedUsers();

        ListView listView = (ListView) view.findViewById(R.id.listView_uers);
        ImageButton btnLeft = (ImageButton) view.findViewById(R.id.actionbar_left_list);
        btnLeft.setOnClickListener(this);
        listView.setAdapter(new UserListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position outside the loaded list. The dialog
                // is dismissed and cleared in either case.
                if (position < savedUsers.size()) {
                    fillLoginFields(savedUsers.get(position));
                }
                userListDialog.dismiss();
				userListDialog = null;
            }
        });
    }
	
	/**
	 * 判断本地登录账户，若没有,则储存
	 * @param account
	 * @param pwd
	 */
	private void saveUser(String account, String pwd){
		// Accounts are matched by exact name; if the name already exists, nothing is written, so
		// its stored password is left as it was.
		boolean isExist = false;
		loadSavedUsers();
		for(int i=0; i<savedUsers.size(); i++){
			if(savedUsers.get(i).name.equals(account)){
				isExist = true;
				break;
			}
		}
		if(!isExist){
			// Example: with user_count 2, this writes user_name2 and user_pwd2, then sets
			// user_count to 3. Each write is committed separately.
			SharedPreferences spf = this.getSharedPreferences(prefsName, 0);
            int userCount = spf.getInt(userCountKey, 0);
            spf.edit().putString(userNameKey + userCount, account).commit();
            spf.edit().putString(userPwdKey + userCount, new CryptoUtils2().encrypt("PASSWORD_KEY_PLACEHOLDER", pwd)).commit();
            spf.edit().putInt(userCountKey, userCount + 1).commit();
            // The first saved account turns the history button white, matching how initViews
            // colours it.
            if(userCount==0)
            	rightButton.setTextColor(getResources().getColor(R.color.white));
		}
	}
	
	/**
	 * 获取历史登录账户
	 */
	private int getSavedUserTotal(){
		// Besides returning the count, this updates savedUserCount as a side effect.
		SharedPreferences spf = getSharedPreferences(prefsName, 0);
		savedUserCount = spf.getInt(userCountKey, 0);
		return savedUserCount;
	}

	/**
	 * 读取已缓存的用户信息
	 */
	private void loadSavedUsers() {
		// Each index is inserted at the front, so with count 2 the list becomes [entry 1, entry
		// 0], newest first.
		SharedPreferences spf = getSharedPreferences(prefsName, 0);
		int count = spf.getInt(userCountKey, 0);
		savedUsers.clear();
		for (int i = 0; i < count; i++) {
			SavedUser user = new SavedUser();
			// A missing name falls back to the "不存在" text rather than null.
			user.name = spf.getString(userNameKey + i, "不存在");
			String saved = spf.getString(userPwdKey + i, "");
			// 密码加密保存；解不开的是以前明文保存的，照原样使用
			String plain = new CryptoUtils2().decrypt("PASSWORD_KEY_PLACEHOLDER", saved);
			// When decrypt returns null, the stored string is used unchanged as the password.
			user.password = plain != null ? plain : saved;

			savedUsers.add(0, user);
		}
	}

	/**
	 * 从用户列表选择一个用户
	 * 
	 * @param user
	 */
	private void fillLoginFields(SavedUser user) {
		// Enabling confirm first makes the onClick guard pass, so choosing an account logs in
		// without a further tap.
		if (user != null) {
			nameInput.setText(user.name);
			codeInput.setText(user.password);
			confirmView.setEnabled(true);
			onClick(confirmView);
		}
	}
	
	/**
	 * Holds one saved account's name and decrypted password for the list and for filling the
	 * fields.
	 */
	private class SavedUser {
        private String name = null;
        private String password = null;
    }
	
	/**
	 * Rows come from savedUsers. getItem and getItemId return placeholders, so the click listener
	 * looks users up by position itself.
	 */
	class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return savedUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // The holder is stored under the layout id as a tag key, so recycled rows can find it
            // again with the same key.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(LogInInnerActivity.this).inflate(R.layout.innner_user_layout, null);
                viewHolder.lineView = convertView.findViewById(R.id.lineView);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
                convertView.setTag(R.layout.innner_user_layout, viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag(R.layout.innner_user_layout);
            }
            
            if (position < savedUsers.size()) {
            	viewHolder.nameView.setText(savedUsers.get(position).name);
            }
            
            // The row at savedUserCount - 1, the oldest account, gets a thick divider with no
            // margins. Every other row gets a thin divider inset by space_4x on both sides.
            if(savedUserCount>0 && position == savedUserCount - 1){
            	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.line_height10));
            	layoutParams.setMargins(0, 0, 0, 0);
            	viewHolder.lineView.setLayoutParams(layoutParams);
            }else{
            	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.line_height1));
            	int space = getResources().getDimensionPixelSize(R.dimen.space_4x);
            	layoutParams.setMargins(space, 0, space, 0);
            	viewHolder.lineView.setLayoutParams(layoutParams);
            }

            return convertView;
        }

    }
	
	/**
	 * Caches a row's divider and name views so recycled rows skip findViewById.
	 */
	class ViewHolder{
		private View lineView;
		private TextView nameView;
	}
	
}

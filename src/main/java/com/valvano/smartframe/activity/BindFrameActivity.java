/*
 * Shows the photo frames bound to this phone and lets the user bind, rename or delete them. On
 * start it posts the Android ID to the server and fills frameList from the JSON reply. The adapter
 * reads that same list. Binding and deleting are sent as commands to MainService. A binding result
 * comes back as an "action_update_frame" broadcast, which adds the typed ID and hides the loading
 * overlay. Custom names live only in SPUtils under the frame ID plus "name", and the adapter
 * prefers them over the ID.
 */
package com.valvano.smartframe.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.valvano.ezfun2.R;
import com.valvano.smartframe.bean.FrameInfo;
import com.valvano.smartframe.bean.FrameListBean;
import com.valvano.smartframe.service.MainService;
import com.valvano.smartframe.util.Utils;
import com.valvano.smartframe.view.BaseDialogBuilder;

import java.util.ArrayList;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

//绑定相框列表界面
public class BindFrameActivity extends AppCompatActivity implements View.OnClickListener {
	protected static final String TAG = "BindFrameActivity";
	
	public interface onRightItemClickListener { 
	    void onRightItemClick(View v, int position); 
	} 
	
	private EditText mEdFrameId;
	private Button mBtnBind;
	private Context mContext;
	/**
	 * True only until the first onResume, so the frame ID field gets the soft keyboard once, not
	 * on every return to the screen.
	 */
	private boolean needKeyBoard = true;
	private final int EDIT_NAME = 0;
	private ArrayList<FrameInfo> frameList = new ArrayList<FrameInfo>();// 相框列表
	private SwipeMenuListView mSlvFrame;
	
	private BaseAdapter mAdapter;
	private Handler mHandler = new Handler();
	private View mRlDialog;
	 
	/**
	 * Server endpoint posted to by getFrameList with the device_id parameter.
	 */
	String mUrlGetFrameList = "http://api.frame.example/index.php?g=home&m=Bll&a=getMobileBind";
	
	private BroadcastReceiver mBindFrameBroadCast;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bindframe);
		Utils.destroyActivity(savedInstanceState,this);
		mContext = this;
		
		// getFrameList only starts an asynchronous request. Its success callback uses mAdapter,
		// which initView creates on the next line.
		initData();
		initView();
		
		initBindFrameBroadCast();
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "@@@@@@@@ onResume(");
		// Clearing the flag after the first show stops later resumes from reopening the keyboard.
		if (needKeyBoard) {
			Log.e(TAG, "~~~~~~ 需要键盘...");
			showKeyBoard(mEdFrameId);
			needKeyBoard = false;
		}
	}
	
	private void initBindFrameBroadCast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_update_frame");
		// Binding is confirmed here, not in performBindFrame. The overlay shown by
		// showLoadingDialog stays visible until this broadcast arrives, whatever the result.
		mBindFrameBroadCast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 获取广播结果
				boolean result = intent.getBooleanExtra("extra_flag",false);
				if (result) {
					// Reads the ID from the input field at the moment the broadcast arrives. The
					// field must still hold the ID that was bound, otherwise the list gets
					// whatever text is there now.
					String frameId = mEdFrameId.getText().toString().trim();
					frameList.add(new FrameInfo(frameId, frameId));
					mAdapter.notifyDataSetChanged();
					mEdFrameId.setText("");
				} 
				mRlDialog.setVisibility(View.GONE);
			}
		};
		registerReceiver(mBindFrameBroadCast, intentFilter);
	}
	

	// 1.获取当前绑定的相框列表
	private void initData(){
		getFrameList();
	}
		
	private void initView() {
		mRlDialog = findViewById(R.id.rl_dialog);
		mEdFrameId = findViewById(R.id.ed_frameId);
		mEdFrameId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.e(TAG, "~~~~~~~~onFocusChange(), focus= " + hasFocus);
				
			}
		});
		mBtnBind = findViewById(R.id.btn_bind);
		mSlvFrame = findViewById(R.id.slv_frame);
		
		// The adapter gets the same ArrayList instance, so the later changes to frameList show up
		// after notifyDataSetChanged.
		mAdapter = new SwipeAdapter(mContext,frameList);
		mSlvFrame.setAdapter(mAdapter);
		
		//实例化侧滑
		SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFF,
                        0x6A, 0x29)));
                // set item width
                deleteItem.setWidth(dp2px(100));
                // set item title
                deleteItem.setTitle(getString(R.string.text_del));
                // set item title fontsize
                deleteItem.setTitleSize(17);
                // set item title font color
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        //设置侧滑
        mSlvFrame.setMenuCreator(creator);
        
        mSlvFrame.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
				// Index 0 is the only menu item, the delete button added in the creator above.
				case 0:
					showDeleteDialog(position);
					break;
				default:
					break;
				}
				// Returning false lets the list close the swiped menu after the click.
				return false;
			}
		});
	}
	
	
	private int dp2px(int dp) {
        // Converts dp to pixels with the display metrics and truncates to int. For example, 100 dp
        // at density 1.5 gives 150.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
	
	
	/**
	 * List adapter over the frame list. Each row shows the stored custom name, or the frame ID
	 * when none is saved. The edit button's clicks are routed to the activity's onClick.
	 */
	class SwipeAdapter extends BaseAdapter {
		private ArrayList<FrameInfo> data;
		private Context mContext = null;
		private onRightItemClickListener mListener = null;

		public SwipeAdapter(Context context, ArrayList<FrameInfo> data) {
			mContext = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			// A null list is treated as empty, so the list view shows no rows.
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}
		
		/**
		 * After this call the adapter reads the given list instead of frameList, so later edits to
		 * frameList only show if both refer to the same list.
		 */
		public void updateData(ArrayList<FrameInfo> frameList){
			this.data = frameList;
			this.notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, parent, false);
				holder.mEdFrameName = convertView.findViewById(R.id.ed_frameName);
				// just to make this clickable leftview
				holder.mEdFrameName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 视图会被复用，当前位置取自tag
						int pos = (Integer) v.getTag();
						// The stored position can be stale after a delete, so it is bounds-checked
						// before indexing.
						if (pos >= 0 && pos < data.size()) {
							String frameId = data.get(pos).getId(); 
							Log.e(TAG, "---left item 被点击, postion=" + pos + ", frameId=" + frameId);
							new BaseDialogBuilder(mContext).setTitle("ID:" + frameId)
							.setSingleButton(R.string.ok, null).create().show();
						}
					}
				});
				holder.mBtnEdit = convertView.findViewById(R.id.btn_edit);
				holder.mBtnEdit.setOnClickListener(BindFrameActivity.this);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Rows are recycled, so the position tags are refreshed on every bind. The click
			// handlers and onClick read these tags instead of the position captured when the row
			// was created.
			holder.mEdFrameName.setTag(position);
			holder.mBtnEdit.setTag(position);
			
			FrameInfo frameInfo = data.get(position);
			// Same key scheme as showEditDialog and showDeleteDialog. For example, ID "A1" is
			// looked up under "A1name".
			String key = frameInfo.getId() + "name";
			String frameName = SPUtils.getInstance().getString(key, "");
			// An empty stored value counts as no custom name, because "" is also the lookup
			// default.
			if ("".equals(frameName)){
				holder.mEdFrameName.setText(frameInfo.getId());
			}else {
				holder.mEdFrameName.setText(frameName);
			}
				
			
			return convertView;
		}
		
		class ViewHolder{
			TextView mEdFrameName;
			ImageButton mBtnEdit;
		}
		
		public void setOnRightItemClickListener(onRightItemClickListener listener) { 
		    mListener = listener; 
		} 

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setting_back:
			finish();
			break;
		case R.id.btn_bind:
			String frameId = mEdFrameId.getText().toString().trim();
			// An empty ID does nothing, silently, before the duplicate and network checks run.
			if (frameId.length() == 0)
				return;
			if(frameIsBinded(frameId)){
				Utils.showToast(String.format(getString(R.string.tip_frame_id_binded), frameId));
				return;
			} 
			boolean haveNetwork = Utils.isNetworkConnected(mContext);
			if (!haveNetwork){
				showNoNetworkDialog();
				return;
			}
				
			showBindDialog();
			
			Log.e(TAG, ",,,,,点击了绑定按钮");
			break;
		case R.id.btn_edit:
			// Reads the position set on the button in getView, so it matches the row that was
			// tapped.
			int position = (Integer)v.getTag();
			showEditDialog(frameList.get(position),position);
			Log.e(TAG, ",,,,,点击了编辑按钮...position=" + position);
			break;

		default:
			break;
		}
	}

	/**
	 * Exact, case-sensitive scan over the current list. The caller passes the trimmed input.
	 */
	private boolean frameIsBinded(String frameId) {
		for(FrameInfo frameInfo:frameList){
			String id = frameInfo.getId();
			if(id.equals(frameId)) return true;
		}
		return false;
	}

	private void showNoNetworkDialog() {
		new BaseDialogBuilder(mContext).setTitle(R.string.text_title_tip)
		.setMessage(R.string.text_no_network_tip).setSingleButton(R.string.ok, null).create().show();
	}

	/**
	 * Runs after the password dialog, so the ID and the network are checked again, this time with
	 * toasts. The ID is sent as both the ID and the name, together with the password. The result
	 * arrives later as the broadcast registered in initBindFrameBroadCast.
	 */
	public void performBindFrame(String pwd){
		String frameId = mEdFrameId.getText().toString().trim();
		if (frameId.length() == 0){
			Utils.showToast(getString(R.string.tip_frame_id_empty));
			return;
		}
		boolean haveNetwork = Utils.isNetworkConnected(mContext);
		if (!haveNetwork){
			Utils.showToast(getString(R.string.text_no_network_tip));
			return;
		}
		showLoadingDialog();
		sendCMD(MainService.CMD_ADD_FRAME,new FrameInfo(frameId,frameId,pwd));
	}
	// 1.显示绑定相框对话框
	// 点击了“绑定”按钮, 显示一个对话框
	
	private void showBindDialog() {
		
		Dialog dialog  = new BaseDialogBuilder(mContext).setTitle(R.string.hint_bind_pwd)
		.setView(R.layout.dialog_bind_frame).setButtons(R.string.cancel, R.string.ok, new BaseDialogBuilder.OnBaseDialogButtonClickListener() {
			@Override
			public void onDialogButtonClick(Context context, BaseDialogBuilder dialogBuilder, Dialog dialog, int buttonIndex, int type) {
				// Type 1 is the OK button. An empty password returns before dismiss, so the dialog
				// stays open for another try.
				if (type == 1){
					EditText editText = dialog.findViewById(R.id.input);
					String pwd = editText.getText().toString().trim();
					if (pwd.length() == 0){
						Utils.showToast(getString(R.string.tip_pwd_empty));
						return;
					}
					performBindFrame(pwd);
				}
				dialog.dismiss();
			}}).create();
			dialog.show();
			showKeyBoard((EditText) dialog.findViewById(R.id.input));
	}
	/**
	 * Focus and the IME request run 500 ms later on the main handler, after the caller has shown
	 * its dialog or layout.
	 */
	private void showKeyBoard(final EditText ed) {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				ed.requestFocus();

				// 使用以下这个，才可以成功弹出输入法
				InputMethodManager imm = (InputMethodManager) ed.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(ed, 0);
			}
		}, 500);
	}
	
	/**
	 * Starts the spinning icon and shows the overlay. Only the bind broadcast receiver hides it
	 * again.
	 */
	private void showLoadingDialog(){
		ImageView icon = mRlDialog.findViewById(R.id.icon);
		//加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(mContext,R.anim.refresh);
        LinearInterpolator lin = new LinearInterpolator();
        loadingAnimation.setInterpolator(lin);
        icon.setAnimation(loadingAnimation);
        icon.startAnimation(loadingAnimation);
        
        TextView loadingLabel = mRlDialog.findViewById(R.id.lable);
        loadingLabel.setText(mContext.getString(R.string.text_bingding));
        
        mRlDialog.setVisibility(View.VISIBLE);
	}
	
	//显示编辑相框名字Dialog
	private void showEditDialog(final FrameInfo frameInfo, final int position) {
		Dialog dialog  = new BaseDialogBuilder(mContext).setTitle(R.string.dialog_edit_frame_title)
				.setView(R.layout.dialog_edit_frame).setButtons(R.string.cancel, R.string.ok, new BaseDialogBuilder.OnBaseDialogButtonClickListener() {
					
					@Override
					public void onDialogButtonClick(Context context, BaseDialogBuilder dialogBuilder, Dialog dialog, int buttonIndex, int type) {
						if (type == 1){
							EditText editText = dialog.findViewById(R.id.input);
							String newName = editText.getText().toString().trim();
							// An empty name returns early, leaving the dialog open and the stored
							// name unchanged.
							if (newName.length() == 0){
								return;
							}
							// 保存名字到本地
							String key = frameInfo.getId() + "name";
							// The name is saved locally only. MainService is not told of the
							// rename.
							SPUtils.getInstance().put(key, newName);
							frameList.get(position).setName(newName);
							mAdapter.notifyDataSetChanged();
						}
						dialog.dismiss();
					}
				}).create();
			dialog.show();
			showKeyBoard((EditText) dialog.findViewById(R.id.input));
	}
	//命令服务，去进行绑定或删除相框
	protected void sendCMD(int command, FrameInfo frameInfo){
		Intent intent = new Intent(getApplicationContext(), MainService.class);
		intent.putExtra("cmd", command);
		intent.putExtra("frame_id", frameInfo.getId());
		intent.putExtra("frame_name", frameInfo.getName());
		intent.putExtra("bind_pwd", frameInfo.getPwd());
		
		startService(intent);
	}
	
	//到网站获取已经绑定的相框请列表
	private void getFrameList(){
		RequestParams params = new RequestParams(mUrlGetFrameList);
		params.addParameter("device_id", DeviceUtils.getAndroidID());
		params.addHeader("head", "android");
		x.http().post(params,new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				Log.e(TAG, "~~~~ getFrameList(), result=" + result.toString());
				// frameList is cleared and refilled rather than replaced, so the adapter keeps
				// reading the same list object.
				FrameListBean frameListBean = GsonUtils.fromJson(result, FrameListBean.class);
				frameList.clear();
				frameList.addAll(frameListBean.getFrameInfo());
				
				mAdapter.notifyDataSetChanged();
			}
			@Override
			public void onError(Throwable error, boolean isOnCallBack) {
				// On failure the list keeps whatever it held before, which is empty on first load.
				LogUtils.e("error"+error.getMessage());
			}
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}
			@Override
			public void onFinished() {
			}
		});
	}
	
	/**
	 * The position is captured when the swipe menu is clicked and used only once OK is pressed.
	 */
	private void showDeleteDialog(final int position){
		new BaseDialogBuilder(mContext)
		.setTitle(R.string.text_title_tip)
			.setMessage(R.string.text_delete_frame_tip)
			.setButtons(R.string.cancel, R.string.ok,
			((context, builder, dialog, which, type) ->
		    {
				if (type == 1) {// 点击OK按钮
					
					// The delete command and the SPUtils key both read the entry before it is
					// removed, because the removal shifts the list indexes.
					sendCMD(MainService.CMD_DEL_FRAME,frameList.get(position));
					// delete local sharedpreferences
					String key = frameList.get(position).getId() + "name";
					SPUtils.getInstance().remove(key);
					
					frameList.remove(position);
					mAdapter.notifyDataSetChanged();
					
				}

				dialog.dismiss();
				
			})).create().show();
	}
	
	private void closeKeyBoard(EditText ed) {
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ed.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregisters the receiver that onCreate registered, so no broadcast reaches this activity
		// after it is destroyed.
		unregisterReceiver(mBindFrameBroadCast);
	}
	

}

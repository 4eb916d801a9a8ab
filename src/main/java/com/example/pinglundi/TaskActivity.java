/*
 * Shows two switchable lists of offered tasks, a general task list and a WeChat task list, and
 * fills them from broadcasts sent by a background service. Each onResume starts MainService with a
 * "load" query. TaskReceiver then takes TASK_BROADCAST messages keyed by SockThread command codes
 * and clears, inserts, replaces or removes rows in the two adapters before refreshing them. The
 * receiver writes the user id, user price, verified-account count, applied WeChat task and
 * vote-count cache, and the adapters read them when they format rows. A long press or a tap on a
 * row's icon goes through lookTaskMessage, which checks the blacklist, asks the service for detail
 * and broadcasts which tab to show. The database and receiver are set up in onCreate and released
 * in onDestroy.
 */
package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.data.Database;
import com.example.sock.SockThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskActivity extends Activity {

	final static private String TAG = "TaskActivity";
	
	/**
	 * The same instance is registered in onCreate and unregistered in onDestroy; unregistering a
	 * different instance would throw.
	 */
	private TaskReceiver receiver = new TaskReceiver();
	/**
	 * Opened in onCreate and closed in onDestroy; used for blacklist checks and for reading stored
	 * votes while WeChat rows are built.
	 */
	private Database dbase = new Database();
	
	private Button btnTask = null;
	private Button btnWeixin = null;
	/**
	 * 1 means the task tab is showing and 2 means the WeChat tab; lookTaskMessage branches on this
	 * value, not on which list raised the event.
	 */
	private int   nSeleIndex = 1;
	
	/**
	 * Stays 0 until a CMD_GETUSERINFO broadcast arrives; blacklist checks and vote reads made
	 * before then use 0.
	 */
	private int    nUserId = 0;
	/**
	 * Read by TaskAdapter.addItem to mark cheap rows, so only rows added after user info arrives
	 * reflect it.
	 */
	private double dUsePrice = 0;
	
	/**
	 * The task row whose icon is drawn with the opendown image.
	 */
	private int nSeleTaskId = 0;
	/**
	 * Serves both as the WeChat row being viewed and, together with bWixiApply, as the task the
	 * user has applied to; receiver broadcasts overwrite it.
	 */
	private int nSeleWixiId = 0;
	/**
	 * Number of accounts whose verify value is 1; 0 turns off the graying of rows whose vote count
	 * has reached it.
	 */
	private int nAccoSize = 0;
	private boolean bWixiApply = false;
	/**
	 * Vote counts cached per task id. Filled from the database the first time a row is seen and
	 * incremented on CMD_SAVEVOTE; nothing in this class clears it, so counts outlive list
	 * reloads.
	 */
	private Map<Integer, Integer> mapVoteCount = new HashMap<Integer, Integer>();
	
	private LinearLayout mLayTask = null;
	private TextView txtTaskTips = null;
	private TaskAdapter mTaskAdapter = null;
    private ListView mTaskList = null;

	private LinearLayout mLayWeixin = null;
	private TextView txtWeixinTips = null;
	private WeixinAdapter mWeixinAdapter = null;
    private ListView mWeixinList = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        
        // 任务按钮
        btnTask = (Button)findViewById(R.id.btntask);
        btnWeixin = (Button)findViewById(R.id.btnweixin);
        
        // The task tab starts highlighted. The requestFocus on btnWeixin further down runs later,
        // so that button ends up holding focus.
        btnTask.setTextColor(Color.BLACK);
        btnTask.setFocusable(true);
        btnTask.requestFocus();
        btnTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLayTask and mLayWeixin are assigned further down in onCreate, but clicks can
				// only arrive after onCreate returns, so they are set by then.
				nSeleIndex = 1;
				btnTask.setBackgroundResource(R.drawable.imgnoisesele);
				btnTask.setTextColor(Color.BLACK);
				btnWeixin.setBackgroundResource(R.drawable.imgnoisenorm);
				btnWeixin.setTextColor(Color.GRAY);
				mLayTask.setVisibility(LinearLayout.VISIBLE);
				mLayWeixin.setVisibility(LinearLayout.GONE);
			}
        });

        // 微信按钮
        btnWeixin.setTextColor(Color.GRAY);
        btnWeixin.setFocusable(true);
        btnWeixin.requestFocus();
        btnWeixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nSeleIndex = 2;
				btnTask.setBackgroundResource(R.drawable.imgnoisenorm);
				btnTask.setTextColor(Color.GRAY);
				btnWeixin.setBackgroundResource(R.drawable.imgnoisesele);
				btnWeixin.setTextColor(Color.BLACK);
				mLayTask.setVisibility(LinearLayout.GONE);
				mLayWeixin.setVisibility(LinearLayout.VISIBLE);
			}
        });

        // 任务
        mLayTask = (LinearLayout)findViewById(R.id.laytask);
        txtTaskTips = (TextView)findViewById(R.id.tasktips);
        mTaskAdapter = new TaskAdapter(this);
        mTaskList = (ListView)findViewById(R.id.tasklistview);
        mTaskList.setAdapter(mTaskAdapter);
        // Rows don't take focus, so item clicks and long clicks reach the ListView rather than the
        // row's children.
        mTaskList.setItemsCanFocus(false);
        mTaskList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mTaskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Single clicks do nothing; a row is opened by long press or by its icon.
			@Override public void onItemClick(AdapterView<?> parent,View view, int position, long id) {}
        });
        mTaskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

	        	// Every item is a map built by addItem, where userid and taskid are stored as
	        	// Integer, so the toString then parseInt round trip gives back the ints.
	        	Map<String, Object> map  = (Map<String, Object>)mTaskAdapter.getItem(position);

	        	lookTaskMessage(Integer.parseInt(map.get("userid").toString()),
	        					Integer.parseInt(map.get("taskid").toString()));
	        	
                // Returning false leaves the long click unconsumed.
                return false;
			}
        });
        mTaskList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bRes = false;
				
				// Back on the list does not finish the activity: it broadcasts code 10003 and
				// consumes the key. event.getAction() is not checked, so this runs for each Back
				// key event the view receives.
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.SOFT_BROADCAST");
					myIntent.putExtra("INTMSG", 10003);
					myIntent.putExtra("INTRES", 0);
					sendBroadcast(myIntent);
					
					bRes = true;
				}
				
				return bRes;
			}
		});
        
        // 微信
        mLayWeixin = (LinearLayout)findViewById(R.id.layweixin);
        txtWeixinTips = (TextView)findViewById(R.id.weixintips);
        mWeixinAdapter = new WeixinAdapter(this);
        mWeixinList = (ListView)findViewById(R.id.weixinlistview);
        mWeixinList.setAdapter(mWeixinAdapter);
        mWeixinList.setItemsCanFocus(false);
        mWeixinList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mWeixinList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent,View view, int position, long id) {}
        });
        mWeixinList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				Map<String, Object> map  = (Map<String, Object>)mWeixinAdapter.getItem(position);

	        	lookTaskMessage(Integer.parseInt(map.get("userid").toString()), 
	        					Integer.parseInt(map.get("taskid").toString()));

				return false;
			}
        });
        mWeixinList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bRes = false;
				
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.SOFT_BROADCAST");
					myIntent.putExtra("INTMSG", 10003);
					myIntent.putExtra("INTRES", 0);
					sendBroadcast(myIntent);
					
					bRes = true;
				}
				
				return bRes;
			}
		});
		
        // 数据库打开
    	try {
    		// With external storage mounted the database lives under pinglundi/dbase/ there.
    		// Otherwise the path is the app files directory with "files" removed, e.g.
    		// "/data/data/com.example.pinglundi/files" becomes
    		// "/data/data/com.example.pinglundi/". replace removes every occurrence of "files",
    		// not just the last segment. If opening throws, the trace is printed and the activity
    		// runs with the database unopened.
    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    			
    			String strFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/pinglundi/dbase/";
    			
    			dbase.openDbase(strFile);
    			
    		} else {
    			
    			String strFile = this.getFilesDir().getAbsolutePath().replace("files", "");
    			
    			dbase.openDbase(strFile);
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		
		// 注册广播
		IntentFilter filter = new IntentFilter();
		// SOFT_BROADCAST carries this activity's own menu, back and view notices; TASK_BROADCAST
		// carries the service's list data.
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.TASK_BROADCAST");
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts of these
		// actions out; older versions use the two-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
    }

    // 任务表对齐
    public void setListViewHeightBasedOnChildren(ListView listView) {

    	// Acts only below API 17; on newer platforms the method does nothing and the layout height
    	// is left alone. Below that it sizes the list to show every row without scrolling.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

    		// 获取ListView对应的Adapter
    		ListAdapter listAdapter = listView.getAdapter();
    		if(listAdapter == null) return;
    		
    		// The sum starts at 50 px of extra room. For 3 rows measured at 40 px with a 1 px
    		// divider: 50 + 120 + 1*2 = 172. With no rows the loop is skipped and the divider term
    		// is negative, e.g. 50 + 1*(-1) = 49.
    		int nTotalHeight = 50;
    		for(int i = 0; i < listAdapter.getCount(); i++) {
    			// listAdapter.getCount()返回数据项的数目
    			View listItem = listAdapter.getView(i, null, listView);
    			// 计算子项View的宽、高
    			listItem.measure(0, 0);
    			// 统计所有子项的总高度
    			nTotalHeight += listItem.getMeasuredHeight();
    		}

    		// measure(0, 0) passes UNSPECIFIED in both directions, so each row reports its natural
    		// height. Passing null as convertView inflates a fresh row each time.
    		ViewGroup.LayoutParams params = listView.getLayoutParams();
    		params.height = nTotalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
    		listView.setLayoutParams(params);
    	}
	}
    
    @Override
	protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		// 服务启动
		Intent intService = new Intent(this, MainService.class);
		intService.putExtra("STARTCLASS", "com.example.pinglundi.TaskActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
	}

	@Override
	protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
	}

    @Override
    protected void onDestroy() {
    	
    	// 注销广播
        unregisterReceiver(receiver);
        
    	// 关闭数据库
        dbase.closeDbase();
        
    	super.onDestroy();
    	Log.d(TAG, "onDestroy");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.task, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// Announces the menu press with code 10001. Returning false stops the options menu from
		// showing.
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", 10001);
		myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);
		
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRes;
		
		// Same 10003 broadcast as the lists' key listeners; consuming Back keeps the default
		// finish from running. All other keys go to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", 10003);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);
			
			bRes = true;
		} else {
			bRes = super.onKeyDown(keyCode, event);
		}
		
		return bRes;
	}
	
	// 查看任务
	private void lookTaskMessage(int nTsUsId, int nTaskId) {
		
		// nTsUsId is the id of the task's creator and is checked against the current user's
		// blacklist. Both branches start the service for detail and broadcast code 10002 with a
		// TABNAME extra naming a broadcast action. Neither branch refreshes the adapters, so the
		// opendown icon moves on the next rebind.
		switch(nSeleIndex) {
		case 1:
        	// 该任务的创建者如果在黑名单中，则只提示
        	if(dbase.isBlackTask(nUserId, nTsUsId)) {
    			Toast.makeText(TaskActivity.this, 
		   			   TaskActivity.this.getResources().getString(R.string.blacktask_activity_task),
		    		   Toast.LENGTH_SHORT).show();
        		break;
        	}
		
        	// 记录要查看的任务ID
        	nSeleTaskId = nTaskId;
        	
        	// 重新取得任务信息
    		Intent intService = new Intent(this, MainService.class);
    		intService.putExtra("STARTCLASS", "com.example.pinglundi.TaskActivity");
    		intService.putExtra("STARTQUERY", "looktask");
			intService.putExtra("TASKID", nTaskId);
			startService(intService);		
			
			// 通知界面
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", 10002);
			myIntent.putExtra("INTRES", 0);
			myIntent.putExtra("TABNAME", "android.intent.action.WRITE_BROADCAST");
			sendBroadcast(myIntent);
			
			break;
		// A WeChat task can't be opened while the user has applied to another one. For example,
		// with bWixiApply true and nSeleWixiId 7, tapping 9 shows the toast and tapping 7 goes
		// ahead. With no application, the tapped id is simply recorded.
		case 2:
        	// 该任务的创建者如果在黑名单中，则只提示
        	if(dbase.isBlackWeixin(nUserId, nTsUsId)) {
    			Toast.makeText(TaskActivity.this, 
		   			   TaskActivity.this.getResources().getString(R.string.blackweixin_activity_task),
		    		   Toast.LENGTH_SHORT).show();
        		break;
        	}
        	
        	// 如果已经报名，又不是当前任务，则提示
        	if(bWixiApply && (nSeleWixiId != nTaskId)) {
        		Toast.makeText(TaskActivity.this, R.string.applytips_activity_task, Toast.LENGTH_SHORT).show();
        		break;
        	}

        	// 记录要查看的微信ID
        	nSeleWixiId = nTaskId;
        	
        	// 重新取得微信任务信息
    		Intent intServ = new Intent(this, MainService.class);
    		intServ.putExtra("STARTCLASS", "com.example.pinglundi.TaskActivity");
    		intServ.putExtra("STARTQUERY", "lookwixi");
    		intServ.putExtra("TASKID", nTaskId);
    		startService(intServ);		
			
			// 通知界面
			Intent myInte = new Intent();
			myInte.setAction("android.intent.action.SOFT_BROADCAST");
			myInte.putExtra("INTMSG", 10002);
			myInte.putExtra("INTRES", 0);
			myInte.putExtra("TABNAME", "android.intent.action.SCREEN_BROADCAST");
			sendBroadcast(myInte);
			
			break;
		default:
			break;
		}
	}
	
	// 任务列表数据适配器
    private class TaskAdapter extends BaseAdapter {

    	/**
    	 * Each row is a map with the keys userid, taskid, price, title and color. New rows are
    	 * kept in order of price high to low, and equal prices by task id low to high.
    	 */
    	private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String,Object>>();
		
		public TaskAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
    	
		// 添加数据列表
		public void addItem(JSONObject jsnTask){
			try {

	        	Map<String, Object> map = new HashMap<String, Object>();		        	

	        	map.put("userid", jsnTask.getInt("userid"));
	        	map.put("taskid", jsnTask.getInt("taskid"));
	        	map.put("price", jsnTask.getDouble("price"));

	        	if(jsnTask.getDouble("price") > 11) {
	        		
	        		map.put("title", jsnTask.getString("title") + "[加价]");
	        		map.put("color", Color.RED);
	        		
	        	} else if(jsnTask.getDouble("price") < (dUsePrice + 2)) {
	        		
	        		map.put("title", jsnTask.getString("title") + "[低价]");
	        		map.put("color", Color.GRAY);
	        		
	        	} else {
	        		
	        		map.put("title", jsnTask.getString("title"));
	        		map.put("color", Color.BLACK);
	        	}
	        	
	        	// 查找此次取得的数据是否已经存在
	        	int nIndex = -1;
	        	for(int i = 0; i < mListData.size(); i++) {
		        	if(jsnTask.getInt("taskid") == Integer.parseInt(mListData.get(i).get("taskid").toString())) {
		        		nIndex = i;
		        		break;
		        	}
	        	}

	        	// 已经存在的替换掉
	        	if(nIndex >= 0) {
	        		mListData.set(nIndex, map);

	        	// 新的按价格和ID排序
	        	} else {
	        		// The new row goes before the first row that is cheaper, or equal in price
	        		// with a higher id; otherwise it goes at the end. For rows [10/id3, 8/id5,
	        		// 8/id9] and a new 8/id7: index 0 is dearer, index 1 has a lower id, index 2
	        		// has 9 > 7, so it lands at 2.
	        		nIndex = mListData.size();
	        		for(int i = 0; i < mListData.size(); i++) {
	        			if(jsnTask.getDouble("price") > Double.parseDouble(mListData.get(i).get("price").toString())) {
	        				nIndex = i;
	        				break;
	        			} else if(jsnTask.getDouble("price") == Double.parseDouble(mListData.get(i).get("price").toString())) {
	        				// 相同的价格，ID较小的排到前面
	        				if(jsnTask.getInt("taskid") < Integer.parseInt(mListData.get(i).get("taskid").toString())) {
	        					nIndex = i;
	        					break;
	        				}
	        			} else {
	        				continue;
	        			}
	        		}
	        		mListData.add(nIndex, map);
	        	}
	        	
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
		}
		
		// 删除数据列表
		public void deleItem(int nTaskId) {
	        for(int i = 0; i < mListData.size(); i++) {
	        	if(nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())) {
	        		mListData.remove(i);
	        		break;
	        	}
	        }
		}
        
        // 删除数据列表
        public void deleItemAll() {
        	mListData.clear();
        }

		@Override
		public int getCount() {
			return this.mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// With no data getCount is 0, so the ListView asks for no rows and this guard does not
			// fire in normal use.
			if(position < 0 || mListData.size() <= 0) return null;
			
			TaskListTag listTag = null;
			
			// View holder pattern: the child lookups are done once per inflated row and kept in
			// the tag for recycled views.
			if(convertView == null) {
				
				listTag = new TaskListTag();
				convertView = this.mInflater.inflate(R.layout.list_task, null);
                
				listTag.tasktitle = (TextView)convertView.findViewById(R.id.tasktitle);
                listTag.tasklook = (ImageView)convertView.findViewById(R.id.tasklook);
                
                convertView.setTag(listTag);
                
            } else {
            	
            	listTag = (TaskListTag)convertView.getTag();
            }
			
			// 标题
	    	listTag.tasktitle.setText(mListData.get(position).get("title").toString());
	    	// Colors are stored as Integer ARGB values, which can be negative. Color.RED is
	    	// -65536, and "-65536" parses back to the same int.
	    	listTag.tasktitle.setTextColor(Integer.parseInt(mListData.get(position).get("color").toString()));

	    	// 图标
	    	if(nSeleTaskId == Integer.parseInt(mListData.get(position).get("taskid").toString())) {
	    		listTag.tasklook.setBackgroundResource(R.drawable.opendown);
	    	} else {
	    		listTag.tasklook.setBackgroundResource(R.drawable.opennorm);
	    	}
	    	
	    	// 查看
	    	listTag.tasklook.setOnClickListener(new OnImgViewClickListener(
	    						Integer.parseInt(mListData.get(position).get("userid").toString()), 
	    						Integer.parseInt(mListData.get(position).get("taskid").toString())) {
	
				@Override
				public void onClick(View v) {

					// Inside this anonymous subclass nUserId and nTaskId resolve to the listener's
					// inherited fields, so nUserId here is the task creator, not the activity's
					// current user.
					lookTaskMessage(nUserId, nTaskId);
				}
			});
			
			return convertView;
		}
		
		private final class TaskListTag {
	    	public TextView tasktitle;
	    	public ImageView tasklook;
	    }
		
		/**
		 * Only holds the ids for a row; its empty onClick is overridden at the bind site.
		 */
		private class OnImgViewClickListener implements View.OnClickListener {

			protected int nUserId = 0;
			protected int nTaskId = 0;
			
			OnImgViewClickListener(int nUserId, int nTaskId) {
				this.nUserId = nUserId;
				this.nTaskId = nTaskId;
			}

			@Override public void onClick(View v) {}
		}
    }
    
    // 微信列表数据适配器
    private class WeixinAdapter extends BaseAdapter {

    	private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String,Object>>();
		
		public WeixinAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
    	
		// 添加数据列表
		public void addItem(JSONObject jsnTask){
			try {
				int nTaskId = jsnTask.getInt("taskid");
				int nTsSize = jsnTask.getInt("size");
				int nApply = jsnTask.getInt("apply");
				
				// 任务份数未满，或已报名该任务时才显示
	        	if((nTsSize > 0) && ((nTsSize > nApply) || (bWixiApply && (nSeleWixiId == nTaskId)))) {
					
	        		// 取得该任务投票次数
	            	int nVoteCount = 0;
	            	// The first sight of a task reads its stored votes for the current nUserId and
	            	// caches the count; later user-info changes don't refresh a cached value.
	            	if(mapVoteCount.containsKey(nTaskId)) {
	                	nVoteCount = mapVoteCount.get(nTaskId);
	            	} else {
	                	JSONArray jsnArrVote = dbase.readWeixinVote(nUserId, jsnTask.getInt("taskid"));
	                	nVoteCount = jsnArrVote.length();
	                	mapVoteCount.put(nTaskId, nVoteCount);
	            	}
	            	
	            	Map<String, Object> map = new HashMap<String, Object>();		        	

	            	map.put("userid", jsnTask.getInt("userid"));
	            	map.put("taskid", jsnTask.getInt("taskid"));
	            	map.put("price", jsnTask.getDouble("price"));

	            	String sTitle = jsnTask.getString("title");
	            	// The suffix names the task type, and price marks extra pay: above 103 for the
	            	// share types 11 to 14, above 31 for all others. For example, type 12 at 50
	            	// gives "【限设备分享】" in black, at 110 "【限设备分享,加价】" in red, and type 1 at 32 is
	            	// red.
	            	switch(jsnTask.getInt("tasktype")) {
	            	case 1:		        		
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【投票,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【投票】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 2:		        		
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【限设备投票,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限设备投票】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 3:		        		
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【限IP投票,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限IP投票】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 4:		        		
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【限地区投票,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限地区投票】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 11:        	
	            		if(jsnTask.getDouble("price") > 103) {
	            			sTitle += "【分享,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【分享】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 12:        	
	            		if(jsnTask.getDouble("price") > 103) {
	            			sTitle += "【限设备分享,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限设备分享】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 13:        	
	            		if(jsnTask.getDouble("price") > 103) {
	            			sTitle += "【限IP分享,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限IP分享】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 14:        	
	            		if(jsnTask.getDouble("price") > 103) {
	            			sTitle += "【限地区分享,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【限地区分享】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 21:        	
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【无需验证加好友,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【无需验证加好友】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 22:        	
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【需要验证加好友,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【需要验证加好友】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 31:        	
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【微信关注,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【微信关注】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	case 41:
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【微信点赞,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【微信点赞】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	default:		        		
	            		if(jsnTask.getDouble("price") > 31) {
	            			sTitle += "【其它,加价】";
	            			map.put("color", Color.RED);
	            		} else {
	            			sTitle += "【其它】";
	            			map.put("color", Color.BLACK);
	            		}
	            		break;
	            	}
	            	
	            	// 投票
	            	if(nVoteCount > 0) {
	            		
	            		sTitle += ("(" + nVoteCount + "次)");
	            	}
	            	
	            	// 投票次数不少于已验证账号数
	            	if((nAccoSize > 0) && (nVoteCount >= nAccoSize)) {
	            		
	            		map.put("color", Color.GRAY);
	            	}
	            	
	            	map.put("title", sTitle);
		        	
		        	// 查找此次取得的数据是否已经存在
		        	int nIndex = -1;
		        	for(int i = 0; i < mListData.size(); i++) {
			        	if(jsnTask.getInt("taskid") == Integer.parseInt(mListData.get(i).get("taskid").toString())) {
			        		nIndex = i;
			        		break;
			        	}
		        	}

		        	// 已经存在的替换掉
		        	if(nIndex >= 0) {
		        		mListData.set(nIndex, map);

		        	// 新的按价格和ID排序
		        	} else {
		        		// Same ordering as the task list: price high to low, then task id low to
		        		// high, with replaced rows keeping their slot.
		        		nIndex = mListData.size();
		        		for(int i = 0; i < mListData.size(); i++) {
		        			if(jsnTask.getDouble("price") > Double.parseDouble(mListData.get(i).get("price").toString())) {
		        				nIndex = i;
		        				break;
		        			} else if(jsnTask.getDouble("price") == Double.parseDouble(mListData.get(i).get("price").toString())) {
		        				// 相同的价格，ID较小的排到前面
		        				if(jsnTask.getInt("taskid") < Integer.parseInt(mListData.get(i).get("taskid").toString())) {
		        					nIndex = i;
		        					break;
		        				}
		        			} else {
		        				continue;
		        			}
		        		}
		        		mListData.add(nIndex, map);
		        	}
	        	}
	        	
	        } catch(Exception e) {
	        	e.printStackTrace();
	        }
		}

		// 投票后更新次数
		public void updateItem(int nTaskId) {
			for(int i = 0; i < mListData.size(); i++) {
	        	if(nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())) {
	        		
	        		String sTitle = mListData.get(i).get("title").toString();
	        		
	        		int nIndex = sTitle.indexOf("】");
	        		if(nIndex > 0) {
	                	// CMD_SAVEVOTE puts this key just before calling, so the unboxing finds a
	                	// value.
	                	int nVoteCount = mapVoteCount.get(nTaskId);
	                	if(nVoteCount > 0) {
		        			sTitle = sTitle.substring(0, nIndex + 1);
		            		sTitle += ("(" + nVoteCount + "次)");
		                	
			            	// 投票次数不少于已验证账号数
			            	if((nAccoSize > 0) && (nVoteCount >= nAccoSize)) {
			            		
			            		mListData.get(i).put("color", Color.GRAY);
			            	}
			            	
			        		mListData.get(i).put("title", sTitle);
			        		
	                	}
	        		}
	        		break;
	        	}
	        }
		}
		
		// 删除数据列表
		public void deleItem(int nTaskId) {
	        for(int i = 0; i < mListData.size(); i++) {
	        	if(nTaskId == Integer.parseInt(mListData.get(i).get("taskid").toString())) {
	        		mListData.remove(i);
	        		break;
	        	}
	        }
		}
        
        // 删除数据列表
        public void deleItemAll() {
        	mListData.clear();
        }

		@Override
		public int getCount() {
			return this.mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same guard as the task adapter; an empty list requests no rows.
			if(position < 0 || mListData.size() <= 0) return null;
			
			WeixinListTag listTag = null;
			
			if(convertView == null) {

				listTag = new WeixinListTag();
				convertView = this.mInflater.inflate(R.layout.list_weixin, null);
                
				listTag.weixintitle = (TextView)convertView.findViewById(R.id.weixintitle);
                listTag.weixinlook = (ImageView)convertView.findViewById(R.id.weixinlook);
                
                convertView.setTag(listTag);
                
            } else {
            	
            	listTag = (WeixinListTag)convertView.getTag();
            }

			// 标题
	    	listTag.weixintitle.setText(mListData.get(position).get("title").toString());
	    	listTag.weixintitle.setTextColor(Integer.parseInt(mListData.get(position).get("color").toString()));

	    	// 图标
	    	if(nSeleWixiId == Integer.parseInt(mListData.get(position).get("taskid").toString())) {
	    		listTag.weixinlook.setBackgroundResource(R.drawable.opendown);
	    	} else {
	    		listTag.weixinlook.setBackgroundResource(R.drawable.opennorm);
	    	}
	    	
	    	// 查看
	    	listTag.weixinlook.setOnClickListener(new OnImgViewClickListener(
	    						Integer.parseInt(mListData.get(position).get("userid").toString()), 
	    						Integer.parseInt(mListData.get(position).get("taskid").toString())) {
	
				@Override
				public void onClick(View v) {

					// As in the task adapter, these names resolve to the listener's own fields
					// holding the row's creator and task id.
					lookTaskMessage(nUserId, nTaskId);
				}
			});
			
			return convertView;
		}

		private final class WeixinListTag {
	    	public TextView weixintitle;
	    	public ImageView weixinlook;
	    }

		private class OnImgViewClickListener implements View.OnClickListener {

			protected int nUserId = 0;
			protected int nTaskId = 0;

			OnImgViewClickListener(int nUserId, int nTaskId) {
				this.nUserId = nUserId;
				this.nTaskId = nTaskId;
			}

			@Override public void onClick(View v) {}
		}
    }

    private class TaskReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// These are the notices this activity sends itself (10001, 10002, 10003); the code is
			// read but no action is taken here.
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				
				intent.getIntExtra("INTMSG", 10000);
				
			} else if(intent.getAction().equals("android.intent.action.TASK_BROADCAST")) {
			
				// 987654321 表示无数据
		    	switch(intent.getIntExtra("INTMSG", 10000)) {
		    	// The list is cleared first so the reply replaces it. addItem catches its own
		    	// errors, so one bad element skips only that row, while an unparsable array adds
		    	// nothing. The tip and refresh run whatever the result code.
		    	case SockThread.CMD_GETTASKLIST:		// 任务列表初始
		    		
		    		// 删除全部内容
		    		mTaskAdapter.deleItemAll();
		    		
		    		// 新内容添加
		        	String strJsnTask = intent.getStringExtra("STRJSN");
		    		int nTaskResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nTaskResult) try {
		        		JSONArray jsnVal = new JSONArray(strJsnTask);
		                for(int i = 0; i < jsnVal.length(); i++) mTaskAdapter.addItem(jsnVal.getJSONObject(i));
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mTaskAdapter.isEmpty()) {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.GONE);
		            }
		        	
		    		// 任务取得并显示
		    		mTaskAdapter.notifyDataSetChanged();
		    		// Height is recalculated after notifying because the row count may have
		    		// changed.
		    		setListViewHeightBasedOnChildren(mTaskList);
		    		
		    		break;
		    	// A size of 0 or less means the task has no places left, so its row is removed;
		    	// otherwise it is added or replaced.
		    	case SockThread.CMD_UPDATETASK:		// 任务列表追加
		    		
		        	String strJsnAdd = intent.getStringExtra("STRJSN");
		    		int nAddResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nAddResult) try {
		        		JSONObject jsnVal = new JSONObject(strJsnAdd);
		        		if(jsnVal.getInt("size") <= 0) {
		        			mTaskAdapter.deleItem(jsnVal.getInt("taskid"));
		        		} else {
		        			mTaskAdapter.addItem(jsnVal);
		        		}
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mTaskAdapter.isEmpty()) {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.GONE);
		            }
		        	
		    		mTaskAdapter.notifyDataSetChanged();
		    		setListViewHeightBasedOnChildren(mTaskList);
		    		
		    		break;
		    	case SockThread.CMD_DELETETASK:		// 任务列表删除
		    		
		        	String strJsnDele = intent.getStringExtra("STRJSN");
		    		int nDeleResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nDeleResult) try {
		        		JSONObject jsnVal = new JSONObject(strJsnDele);
		        		mTaskAdapter.deleItem(jsnVal.getInt("taskid"));
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mTaskAdapter.isEmpty()) {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtTaskTips.setText(TaskActivity.this.getResources().getString(R.string.waittips_activity_task));
		            	txtTaskTips.setVisibility(TextView.GONE);
		            }
		        	
		    		mTaskAdapter.notifyDataSetChanged();
		    		setListViewHeightBasedOnChildren(mTaskList);
		    		
		    		break;
		    	// Only stores the values. Rows already listed keep the "[低价]" marking worked out
		    	// with the old dUsePrice until they are re-added.
		    	case SockThread.CMD_GETUSERINFO:		// 用户信息取得
		    		
		        	String strJsnUser = intent.getStringExtra("STRJSN");
		    		int nUserResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nUserResult) try {
		        		JSONObject jsnUser = new JSONObject(strJsnUser);
		        		nUserId = jsnUser.getInt("userid");
		        		dUsePrice = jsnUser.getDouble("useprice");
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}
		    		
		    		break;
		        // The count is reset only for a usable reply; a parse failure midway leaves a
		        // partial count. Rows are not refreshed, so graying changes only as rows are
		        // rebuilt.
		        case SockThread.CMD_GETWIXIUSER:	// 任务账号查看返回
		        	
		        	String strJsnAco = intent.getStringExtra("STRJSN");
		    		int nAcoResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nAcoResult) try {
		        		nAccoSize = 0;
		        		
		        		JSONArray jsnVal = new JSONArray(strJsnAco);
		                for(int i = 0; i < jsnVal.length(); i++) {
		                	// 统计已验证的账号数
		                	if(1 == jsnVal.getJSONObject(i).getInt("verify")) {

		                		nAccoSize++;
		                	}
		                }
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}
		        	
		        	break;
		    	// The applied task is recorded before rows are added, because addItem's filter
		    	// reads nSeleWixiId and bWixiApply.
		    	case SockThread.CMD_GETWIXILIST:		// 微信列表初始	
		    		
		    		// 删除全部内容
		    		mWeixinAdapter.deleItemAll();
		    		
		    		// 记录报名微信ID
		        	nSeleWixiId = intent.getIntExtra("WIXIID", 0);
		        	bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		        	
		    		// 新内容添加
		        	String strJsnWixi = intent.getStringExtra("STRJSN");
		    		int nWixiResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nWixiResult) try {
		        		JSONArray jsnVal = new JSONArray(strJsnWixi);
		                for(int i = 0; i < jsnVal.length(); i++) mWeixinAdapter.addItem(jsnVal.getJSONObject(i));
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mWeixinAdapter.isEmpty()) {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.GONE);
		            }
		        	
		    		// 任务取得并显示
		    		mWeixinAdapter.notifyDataSetChanged();
		    		setListViewHeightBasedOnChildren(mWeixinList);
		    		
		    		break;
		    	// Uses the same show condition as addItem, so a task that has filled up while not
		    	// applied to is removed from the list instead of being left as it was.
		    	case SockThread.CMD_UPDATEWIXI:		// 微信列表追加	
		    		
		    		// 记录报名微信ID
		        	nSeleWixiId = intent.getIntExtra("WIXIID", 0);
		        	bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		        	
		    		// 新内容添加
		        	String strJsnWeixi = intent.getStringExtra("STRJSN");
		    		int nWeixiResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nWeixiResult) try {
		        		JSONObject jsnVal = new JSONObject(strJsnWeixi);
		        		int nTsSize = jsnVal.getInt("size");
		        		int nApply = jsnVal.getInt("apply");
		        		
		                if((nTsSize > 0) && ((nTsSize > nApply) || (bWixiApply && (nSeleWixiId == jsnVal.getInt("taskid"))))) {
		                	mWeixinAdapter.addItem(jsnVal);
		                } else {
		                	mWeixinAdapter.deleItem(jsnVal.getInt("taskid"));
		                }
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mWeixinAdapter.isEmpty()) {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.GONE);
		            }
		           
		            // 刷新列表
		    		mWeixinAdapter.notifyDataSetChanged();
		    		setListViewHeightBasedOnChildren(mWeixinList);
		    		
		    		break;
		    	// The applied-task fields are updated even when the reply carries no data.
		    	case SockThread.CMD_DELETEWIXI:		// 微信列表删除
		    		
		    		// 记录报名微信ID
		        	nSeleWixiId = intent.getIntExtra("WIXIID", 0);
		        	bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		        	
		        	String strJsnWxDele = intent.getStringExtra("STRJSN");
		    		int nWxDeleResult = intent.getIntExtra("INTRES", 0);

		    		if(987654321 != nWxDeleResult) try {
		        		JSONObject jsnVal = new JSONObject(strJsnWxDele);
		        		mWeixinAdapter.deleItem(jsnVal.getInt("taskid"));
		        	} catch(Exception e) {
		        		e.printStackTrace();
		        	}

		    		// 是否有数据
		            if(mWeixinAdapter.isEmpty()) {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.VISIBLE);
		            }
		            else {
		            	txtWeixinTips.setText(TaskActivity.this.getResources().getString(R.string.waittipswx_activity_task));
		            	txtWeixinTips.setVisibility(TextView.GONE);
		            }
		           
		            // 刷新列表
		    		mWeixinAdapter.notifyDataSetChanged();
		    		setListViewHeightBasedOnChildren(mWeixinList);
		    		
		    		break;
		    	// Only a result of 1 counts a vote. A task with no cached count starts from 0 and
		    	// becomes 1. Just one title changes and the row count stays the same, so the
		    	// height is not recalculated.
		    	case SockThread.CMD_SAVEVOTE:		// 微信列表投票	
		    		
		    		if(1 == intent.getIntExtra("INTRES", 0)) {
		    			// 被投票的微信单号
		    			String strJsnVote = intent.getStringExtra("STRJSN");
		    			
		    			try {
		    				int nWixiId = new JSONObject(strJsnVote).getInt("taskid");
		    				
		    				int nVoteCount = 0;
		    				if(mapVoteCount.containsKey(nWixiId)) {
		    					
		    					nVoteCount = mapVoteCount.get(nWixiId);
		    				}
		    				
		    				mapVoteCount.put(nWixiId, nVoteCount + 1);
		    				
		    				// 刷新列表
		    				mWeixinAdapter.updateItem(nWixiId);
		    				mWeixinAdapter.notifyDataSetChanged();
		    				
		    			} catch(Exception e) {
		    				e.printStackTrace();
		    			}
		    		}
		           
		    		break;
		    	// Only the applied-task state changes; icons and the filter take effect on the
		    	// next rebind or list update.
		    	case SockThread.CMD_APPLYVOTE:		// 记录报名微信ID
		        	nSeleWixiId = intent.getIntExtra("WIXIID", 0);
		        	bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		    		break;
		    	default:
		    			break;
		    	}
			}
		}
    }
}

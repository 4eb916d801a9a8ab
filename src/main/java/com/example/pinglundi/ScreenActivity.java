package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.data.Database;
import com.example.sock.SockThread;
import com.example.util.QRCode;
import com.example.view.ViewCircle;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenActivity extends Activity {

	private static final String TAG = "ScreenActivity";
	private ScreenReceiver receiver = new ScreenReceiver();
	private SharedPreferences spConfig = null;
	private JSONObject jsnUser = new JSONObject();
	private JSONObject jsnTask = new JSONObject();
	private Map<String,JSONObject> mapFile = new HashMap<String,JSONObject>();
	private List<String> lsAcco = new ArrayList<String>();
	private ArrayAdapter<String> adapter = null;
	private Spinner spinAcco = null;
	private ViewCircle secView = null;
    private EditText edtPrice = null;
    private EditText edtTimeSlot = null;
    private EditText edtEndTime = null;
    private EditText edtAcco = null;
    private EditText edtAddr = null;
    private EditText edtSend = null;
    private EditText edtDescr = null;
    private ImageView imgCopyAcco = null;
    private ImageView imgCopyAddr = null;
    private ImageView imgCopySend = null;
    private TextView txtTips = null;
    private EditText edtImgPath1 = null;
    private EditText edtImgPath2 = null;
    private EditText edtImgPath3 = null;
    private EditText edtImgPath4 = null;
    private EditText edtImgPath5 = null;
    private Button btnImage1 = null;
    private Button btnImage2 = null;
    private Button btnImage3 = null;
    private Button btnImage4 = null;
    private Button btnImage5 = null;
    private Button btnCancel = null;
    private Button btnCommit = null;
    private TextView txtProg = null;
	private String strImagePath1 = "";
	private String strImagePath2 = "";
	private String strImagePath3 = "";
	private String strImagePath4 = "";
	private String strImagePath5 = "";
	private String strImageTime1 = "";
	private String strImageTime2 = "";
	private String strImageTime3 = "";
	private String strImageTime4 = "";
	private String strImageTime5 = "";
	private String strSeleAcco = "";
	private int nWixiAble = 0;//0:不可刷  1:可刷
	private Double dUserWixi = 0d;
	private int nSeleWixiId = 0;
    private int nFileIndex = 0;
    private boolean bWixiApply = false;
    private int nSecond = 15*60;
	private int nVoteMax = 8;
	private boolean bWater = true;
	private static final String DD_ACCO_FILE = "dd_wx_acco.jpg";
	private static final String DD_ADDR_FILE = "dd_wx_addr.jpg";
	private Timer tmTimer = null;
	private TimerTask tmTask = null;
	private Database dbase = new Database();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);
		
		spConfig = this.getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		spinAcco = (Spinner)findViewById(R.id.seleacco);
		secView = (ViewCircle)findViewById(R.id.secview);
		edtPrice = (EditText)findViewById(R.id.price);
		edtTimeSlot = (EditText)findViewById(R.id.timeslot);
		edtEndTime = (EditText)findViewById(R.id.endtime);
		edtAcco = (EditText)findViewById(R.id.acco);
		edtAddr = (EditText)findViewById(R.id.address);
		edtSend = (EditText)findViewById(R.id.send);
		edtDescr = (EditText)findViewById(R.id.descr);
		imgCopyAcco = (ImageView)findViewById(R.id.imgcopyacco);
		imgCopyAddr = (ImageView)findViewById(R.id.imgcopyaddress);
		imgCopySend = (ImageView)findViewById(R.id.imgcopysend);
		txtTips = (TextView)findViewById(R.id.waittips);
	    edtImgPath1 = (EditText)findViewById(R.id.imagepath1);
	    edtImgPath2 = (EditText)findViewById(R.id.imagepath2);
	    edtImgPath3 = (EditText)findViewById(R.id.imagepath3);
	    edtImgPath4 = (EditText)findViewById(R.id.imagepath4);
	    edtImgPath5 = (EditText)findViewById(R.id.imagepath5);
	    btnImage1 = (Button)findViewById(R.id.btnimage1);
	    btnImage2 = (Button)findViewById(R.id.btnimage2);
	    btnImage3 = (Button)findViewById(R.id.btnimage3);
	    btnImage4 = (Button)findViewById(R.id.btnimage4);
	    btnImage5 = (Button)findViewById(R.id.btnimage5);
        btnCancel = (Button)findViewById(R.id.btncancel);
        btnCommit = (Button)findViewById(R.id.btncommit);
		txtProg = (TextView)findViewById(R.id.progtips);

		edtPrice.setKeyListener(null);
		edtAcco.setKeyListener(null);
		edtAddr.setKeyListener(null);
		edtSend.setKeyListener(null);
		edtDescr.setKeyListener(null);
	    edtImgPath1.setKeyListener(null);
	    edtImgPath2.setKeyListener(null);
	    edtImgPath3.setKeyListener(null);
	    edtImgPath4.setKeyListener(null);
	    edtImgPath5.setKeyListener(null);
        
        secView.setVisibility(View.INVISIBLE);
		txtTips.setVisibility(View.GONE);
		txtProg.setVisibility(View.GONE);

		//设置微信账号下列选项框适配器
        lsAcco.add(" ");
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,lsAcco);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinAcco.setAdapter(adapter);
		
		//账号下拉框监听器
		spinAcco.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				strSeleAcco = adapter.getItem(position).trim();
                parent.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
			}
		});

        //acco复制按钮监听器
		imgCopyAcco.setFocusable(true);
		imgCopyAcco.requestFocus();
		imgCopyAcco.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(edtAcco.getText().toString().length()>0){
					ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				    copy.setText(edtAcco.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copyacco_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

        //addr复制按钮监听器
		imgCopyAddr.setFocusable(true);
		imgCopyAddr.requestFocus();
		imgCopyAddr.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(edtAddr.getText().toString().length()>0){
					ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				    copy.setText(edtAddr.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copyaddr_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

        //send复制按钮监听器
		imgCopySend.setFocusable(true);
		imgCopySend.requestFocus();
		imgCopySend.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(edtSend.getText().toString().length()>0){
					ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				    copy.setText(edtSend.getText().toString());
					Toast.makeText(ScreenActivity.this, R.string.copysend_activity_screen, Toast.LENGTH_LONG).show();
				}
			}
		});

        //第一张按钮监听器
        btnImage1.setFocusable(true);
        btnImage1.requestFocus();
        btnImage1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectImage(1);
			}
        });

        //第二张按钮监听器
        btnImage2.setFocusable(true);
        btnImage2.requestFocus();
        btnImage2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectImage(2);
			}
        });

        //第三张按钮监听器
        btnImage3.setFocusable(true);
        btnImage3.requestFocus();
        btnImage3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectImage(3);
			}
        });

        //第四张按钮监听器
        btnImage4.setFocusable(true);
        btnImage4.requestFocus();
        btnImage4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectImage(4);
			}
        });

        //第五张按钮监听器
        btnImage5.setFocusable(true);
        btnImage5.requestFocus();
        btnImage5.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				selectImage(5);
			}
        });

        //放弃刷单按钮监听器
        btnCancel.setFocusable(true);
        btnCancel.requestFocus();
        btnCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    Intent intService = null;
			    
			    try{
			        if(null!=tmTimer){
						tmTimer.cancel();
						tmTimer = null;
					}
					secView.setValue("0 "+getResources().getString(R.string.secunit_activity_screen));
                	secView.setVisibility(View.INVISIBLE);
                    spinAcco.setEnabled(true);
                    disenableButton();//按钮失效
			        edtImgPath1.setText("");
			        edtImgPath2.setText("");
			        edtImgPath3.setText("");
			        edtImgPath4.setText("");
			        edtImgPath5.setText("");
			        strImagePath1 = "";
			        strImagePath2 = "";
			        strImagePath3 = "";
			        strImagePath4 = "";
			        strImagePath5 = "";
			        //放弃申请
					intService = new Intent(ScreenActivity.this, MainService.class);//初始化
			        intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
					intService.putExtra("STARTQUERY", "applyVote");//方法名称
			        intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
			        intService.putExtra("WIXITYPE", jsnTask.getInt("tasktype"));
			        intService.putExtra("WIXIACCO", strSeleAcco);
			        intService.putExtra("WIXIFLAG", "");
			        intService.putExtra("APPLY", 0);//0:放弃  1:申请
					startService(intService);//启动服务
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
        });

        //上传按钮监听器
        btnCommit.setFocusable(true);
        btnCommit.requestFocus();
        btnCommit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    Intent intService = null;
			    
			    try{
			    	if(edtImgPath1.getText().toString().length()>0
			    			&&strImagePath1.length()>0){
			    		if(strSeleAcco.length()<=3){
							Toast.makeText(ScreenActivity.this, R.string.accosele_activity_screen, Toast.LENGTH_SHORT).show();
			    		}
			    		else{
				            nFileIndex = 0;
				            mapFile.clear();
							txtProg.setText("");
				            int nUserId = jsnUser.getInt("userid");
					        //待上传打入消息队列
				            if(edtImgPath1.getText().toString().length()>0){
				            	if(strImagePath1.indexOf("wx_"+nSeleWixiId)<=0){
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
				            	}
					        	appendMessage(strImagePath1,strImageTime1,nUserId,1);
				            }
				            if(edtImgPath2.getText().toString().length()>0){
				            	if(strImagePath2.indexOf("wx_"+nSeleWixiId)<=0){
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
				            	}
					        	appendMessage(strImagePath2,strImageTime2,nUserId,2);
				            }
				            if(edtImgPath3.getText().toString().length()>0){
				            	if(strImagePath3.indexOf("wx_"+nSeleWixiId)<=0){
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
				            	}
					        	appendMessage(strImagePath3,strImageTime3,nUserId,3);
				            }
				            if(edtImgPath4.getText().toString().length()>0){
				            	if(strImagePath4.indexOf("wx_"+nSeleWixiId)<=0){
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
				            	}
					        	appendMessage(strImagePath4,strImageTime4,nUserId,4);
				            }
				            if(edtImgPath5.getText().toString().length()>0){
				            	if(strImagePath5.indexOf("wx_"+nSeleWixiId)<=0){
									Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
									return;
				            	}
					        	appendMessage(strImagePath5,strImageTime5,nUserId,5);
				            }
				            //发送上传消息
				    		for(Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();){
				    			Map.Entry<String,JSONObject> jsnEntry = it.next();
				    			nFileIndex++;
			                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
			                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
			                    intService.putExtra("STARTQUERY", "upFile");//方法名称
			                    intService.putExtra("STRJSN", jsnEntry.getValue().toString());
			                    startService(intService);//启动服务
			                    break;
				    		}
				            txtProg.setVisibility(View.VISIBLE);//显示进度信息
				            spinAcco.setEnabled(false);
				            disenableButton();//所有按钮失效
			    		}
					}
			    	else{
						Toast.makeText(ScreenActivity.this, R.string.filesele_activity_screen, Toast.LENGTH_SHORT).show();
			    	}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
        });
        
		//打开Sqlite数据库
		try{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//存在sdcard
        		dbase.openDbase(Environment.getExternalStorageDirectory()
        				.getAbsolutePath()+"/pinglundi/dbase/");
        	}
        	else{
        		dbase.openDbase(getFilesDir().getAbsolutePath().replace("files", ""));
        	}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		//注册广播接收器
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.SCREEN_BROADCAST");
		registerReceiver(receiver, filter);
	}

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        Cursor cursor = null;
        
        try{
	        if(resultCode==RESULT_OK&&null!=data){
	        	Uri uriImage = data.getData();
	        	String[] arrColumn = {MediaStore.Images.Media.DATA};
	        	cursor = getContentResolver().query(uriImage, arrColumn, null, null, null);
	        	cursor.moveToFirst();
	        	int nIndex = cursor.getColumnIndex(arrColumn[0]);
	        	if(nIndex>=0){
		        	String strPath = cursor.getString(nIndex);
		        	File fImage = new File(strPath);
		        	if(fImage.isFile()&&fImage.exists()&&fImage.length()>0){
			        	Calendar cal = Calendar.getInstance();
			        	cal.setTimeInMillis(fImage.lastModified());
			        	SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        		switch(requestCode){
			        	case 1:
			        		int nUserId = jsnUser.getInt("userid");
			        		strImageTime1 = dtFormat.format(cal.getTime());
			        		strImagePath1 = QRCode.getBaseFilesPath(ScreenActivity.this)+"/wx_"+nSeleWixiId+"_"
			        				+nUserId+"_"+strSeleAcco+"_"+requestCode+".jpg";
			            	int nResult = QRCode.convertImage(
			        				strPath,
			        				strSeleAcco,
			        				320,
			        				strImagePath1,
			        				strImageTime1,
			        				bWater);
			        		if(1==nResult){
					        	edtImgPath1.setText(strPath);
					        	//按钮开放 
					        	btnImage2.setEnabled(true);
					        	btnImage2.setBackgroundResource(R.drawable.btnnorm24);
					        	btnCommit.setEnabled(true);
					        	btnCommit.setBackgroundResource(R.drawable.btnlogin);
			        		}
			        		else{
			        			strImagePath1 = "";
			        			Toast.makeText(ScreenActivity.this, getResources().getString(R.string.converror_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
			        		}
			        		break;
			        	case 2:
			        		if(strPath.equals(edtImgPath1.getText().toString())){
			        			Toast.makeText(ScreenActivity.this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
			        			break;
			        		}
			        		nUserId = jsnUser.getInt("userid");
			        		strImageTime2 = dtFormat.format(cal.getTime());
			        		strImagePath2 = QRCode.getBaseFilesPath(ScreenActivity.this)+"/wx_"+nSeleWixiId+"_"
			        				+nUserId+"_"+strSeleAcco+"_"+requestCode+".jpg";
			            	nResult = QRCode.convertImage(
			        				strPath,
			        				strSeleAcco,
			        				320,
			        				strImagePath2,
			        				strImageTime2,
			        				bWater);
			        		if(1==nResult){
					        	edtImgPath2.setText(strPath);
					        	//按钮开放 
					        	btnImage3.setEnabled(true);
					        	btnImage3.setBackgroundResource(R.drawable.btnnorm24);
			        		}
			        		else{
			        			strImagePath2 = "";
			        			Toast.makeText(ScreenActivity.this, getResources().getString(R.string.converror_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
			        		}
			        		break;
			        	case 3:
			        		if(strPath.equals(edtImgPath2.getText().toString())){
			        			Toast.makeText(ScreenActivity.this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
			        			break;
			        		}
			        		nUserId = jsnUser.getInt("userid");
			        		strImageTime3 = dtFormat.format(cal.getTime());
			        		strImagePath3 = QRCode.getBaseFilesPath(ScreenActivity.this)+"/wx_"+nSeleWixiId+"_"
			        				+nUserId+"_"+strSeleAcco+"_"+requestCode+".jpg";
			            	nResult = QRCode.convertImage(
			        				strPath,
			        				strSeleAcco,
			        				320,
			        				strImagePath3,
			        				strImageTime3,
			        				bWater);
			        		if(1==nResult){
					        	edtImgPath3.setText(strPath);
					        	//按钮开放 
					        	btnImage4.setEnabled(true);
					        	btnImage4.setBackgroundResource(R.drawable.btnnorm24);
			        		}
			        		else{
			        			strImagePath3 = "";
			        			Toast.makeText(ScreenActivity.this, getResources().getString(R.string.converror_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
			        		}
			        		break;
			        	case 4:
			        		if(strPath.equals(edtImgPath3.getText().toString())){
			        			Toast.makeText(ScreenActivity.this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
			        			break;
			        		}
			        		nUserId = jsnUser.getInt("userid");
			        		strImageTime4 = dtFormat.format(cal.getTime());
			        		strImagePath4 = QRCode.getBaseFilesPath(ScreenActivity.this)+"/wx_"+nSeleWixiId+"_"
			        				+nUserId+"_"+strSeleAcco+"_"+requestCode+".jpg";
			            	nResult = QRCode.convertImage(
			        				strPath,
			        				strSeleAcco,
			        				320,
			        				strImagePath4,
			        				strImageTime4,
			        				bWater);
			        		if(1==nResult){
					        	edtImgPath4.setText(strPath);
					        	//按钮开放 
					        	btnImage5.setEnabled(true);
					        	btnImage5.setBackgroundResource(R.drawable.btnnorm24);
			        		}
			        		else{
			        			strImagePath4 = "";
			        			Toast.makeText(ScreenActivity.this, getResources().getString(R.string.converror_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
			        		}
			        		break;
			        	case 5:
			        		if(strPath.equals(edtImgPath4.getText().toString())){
			        			Toast.makeText(ScreenActivity.this, R.string.fileredo_activity_screen, Toast.LENGTH_SHORT).show();
			        			break;
			        		}
			        		nUserId = jsnUser.getInt("userid");
			        		strImageTime5 = dtFormat.format(cal.getTime());
			        		strImagePath5 = QRCode.getBaseFilesPath(ScreenActivity.this)+"/wx_"+nSeleWixiId+"_"
			        				+nUserId+"_"+strSeleAcco+"_"+requestCode+".jpg";
			            	nResult = QRCode.convertImage(
			        				strPath,
			        				strSeleAcco,
			        				320,
			        				strImagePath5,
			        				strImageTime5,
			        				bWater);
			        		if(1==nResult){
					        	edtImgPath5.setText(strPath);
			        		}
			        		else{
			        			strImagePath5 = "";
			        			Toast.makeText(ScreenActivity.this, getResources().getString(R.string.converror_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
			        		}
			        		break;
		        		}
		        	}
		        	else{
						Toast.makeText(ScreenActivity.this, R.string.fileerror_activity_screen, Toast.LENGTH_SHORT).show();
		        	}
	        	}
	        	else{
					Toast.makeText(ScreenActivity.this, R.string.finderror_activity_screen, Toast.LENGTH_SHORT).show();
	        	}
	        	cursor.close();
	        }
        }
        catch(Exception e){
			Toast.makeText(ScreenActivity.this, R.string.filecarsh_activity_screen, Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
        	if(null!=cursor)
        		cursor.close();
        }
    }   
    
    @Override
    protected void onStart(){
    	super.onStart();
    	Log.d(TAG,"onStart");
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	Log.d(TAG,"onResume");
	    Intent intService = null;
    	
        intService = new Intent(ScreenActivity.this, MainService.class);//初始化
        intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
        intService.putExtra("STARTQUERY", "load");//方法名称
        startService(intService);//启动服务
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	Log.d(TAG,"onPause");
	    Intent intService = null;
    	
    	//已申请时保存剩余秒数
        if(bWixiApply){
	        intService = new Intent(ScreenActivity.this, MainService.class);//初始化
	        intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
	        intService.putExtra("STARTQUERY", "pause");//方法名称
	        intService.putExtra("LASTSEC", nSecond);
	        startService(intService);//启动服务
        }
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	Log.d(TAG,"onStop");
    }

    @Override
    protected void onDestroy(){
    	//退出删除广播监听器
    	unregisterReceiver(receiver);
    	
    	//停止倒计时
    	if(null!=tmTimer){
    		tmTimer.cancel();
    		tmTimer = null;
    	}
    	
		//关闭Sqlite数据库
		dbase.closeDbase();
    	
    	super.onDestroy();
    	Log.d(TAG,"onDestroy");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screen, menu);
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu){
		//发送广播
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", 10001);
		myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);
		
		return false;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//发送广播
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", 10003);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);
			bHandled = true;
			break;
		default:
			bHandled = super.onKeyDown(keyCode, event);
			break;
		}
        return bHandled;
    }

	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int nMsg = 0;
			int nResult = 0;
			String strJsn = "";
			JSONObject jsnVal = null;
			Intent intService = null;
			
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				nMsg = intent.getIntExtra("INTMSG", 10000);
			}
			else if (intent.getAction().equals("android.intent.action.SCREEN_BROADCAST")) {
				nMsg = intent.getIntExtra("INTMSG", 10000);
				switch (nMsg) {
				case SockThread.CMD_APPLYVOTE://处理微信申请响应信息
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					spinAcco.setEnabled(true);
	            	disenableButton();//按钮失效
	            	if(1==intent.getIntExtra("APPLY", 0)){
						//处理响应码
						switch (intent.getIntExtra("INTRES", 0)) {
						case 1:
						case 2:
							//取消按钮亮起
							btnCancel.setEnabled(true);
							btnCancel.setBackgroundResource(R.drawable.btnorang);
							//自动显示acco二维码
	                    	try{
			            		spinAcco.setEnabled(false);//停止选择微信号
		                		String strAccoDesc = getResources().getString(R.string.wxaccodesc_activity_screen);
		                		String strAddrDesc = getResources().getString(R.string.wxaddrdesc_activity_screen);
		                		if(jsnTask.has("addr")){
		                    		String strAddr = jsnTask.getString("addr");
				                	if(strAddr.length()>0){
				                		Toast.makeText(ScreenActivity.this, R.string.newtips_activity_screen, Toast.LENGTH_SHORT).show();
				                		String strPath = QRCode.getDDWeixinCodePath(ScreenActivity.this)+"/"+DD_ADDR_FILE;
				        				nResult = QRCode.encodeImage(strAddr, strPath);
				        				if(1==nResult){
				        					Toast.makeText(ScreenActivity.this, R.string.codetips_activity_screen, Toast.LENGTH_SHORT).show();
				        					QRCode.flashGalleryImage(ScreenActivity.this, strPath,DD_ADDR_FILE,strAddrDesc);
				        				}
				        				else{
									    	Toast.makeText(ScreenActivity.this, getResources().getString(R.string.failtips_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
				        				}
				                	}
		                		}
		                		if(jsnTask.has("url")){
		                    		String strUrl = jsnTask.getString("url");
				                	if(strUrl.length()>0){
				                		Toast.makeText(ScreenActivity.this, R.string.newtips_activity_screen, Toast.LENGTH_SHORT).show();
				                		String strPath = QRCode.getDDWeixinCodePath(ScreenActivity.this)+"/"+DD_ACCO_FILE;
				        				nResult = QRCode.encodeImage(strUrl, strPath);
				        				if(1==nResult){
				        					Toast.makeText(ScreenActivity.this, R.string.codetips_activity_screen, Toast.LENGTH_SHORT).show();
				        					QRCode.flashGalleryImage(ScreenActivity.this, strPath,DD_ACCO_FILE,strAccoDesc);
				        				}
				        				else{
									    	Toast.makeText(ScreenActivity.this, getResources().getString(R.string.failtips_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
				        				}
				                	}
				                	else if(jsnTask.has("acco")){
				                		strUrl = jsnTask.getString("acco");
					                	if(strUrl.length()>0){
					                		Toast.makeText(ScreenActivity.this, R.string.newtips_activity_screen, Toast.LENGTH_SHORT).show();
					                		new Thread(downAccoRunnable).start();
					                	}
				                	}
		                		}
							}
			        		catch(Exception e){
								e.printStackTrace();
			        		}
							//第一张按钮亮起
							btnImage1.setEnabled(true);
							btnImage1.setBackgroundResource(R.drawable.btnnorm24);
							if(null==tmTimer){
								nSecond = jsnTask.optInt("tmout", 15*60);//每次申请从任务的超时时间开始
								tmTimer = new Timer();
								tmTask = new TimerTask(){
									@Override
									public void run() {
										Message message = new Message();  
										message.what = 10011;  
										message.arg1 = --nSecond;
										hdTask.sendMessage(message);
									}
								};
								tmTimer.schedule(tmTask, 0, 1000);//实现每秒执行一次定时器的任务
								secView.setValue(Integer.toString(nSecond)+" " +
										getResources().getString(R.string.secunit_activity_screen));
	                        	secView.setVisibility(View.VISIBLE);
							}			                            
							break;
						case 3:
							Toast.makeText(ScreenActivity.this, R.string.applytips3_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						case 4:
		                    //刷新任务列表
		                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
		                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
		                    intService.putExtra("STARTQUERY", "getWixiList");//方法名称
		                    startService(intService);//启动服务
							Toast.makeText(ScreenActivity.this, R.string.applytips4_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						case 5:
		                    //刷新任务列表
		                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
		                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
		                    intService.putExtra("STARTQUERY", "getWixiList");//方法名称
		                    startService(intService);//启动服务
							Toast.makeText(ScreenActivity.this, R.string.applytips5_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						case 6:
							Toast.makeText(ScreenActivity.this, R.string.applytips9_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						default:
							Toast.makeText(ScreenActivity.this, R.string.applytipsother_activity_screen, Toast.LENGTH_SHORT).show();
							break;
						}
	            	}
					break;
				case SockThread.CMD_UPDATEWIXI://处理微信任务数据
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		            strJsn = intent.getStringExtra("STRJSN");
		            nResult = intent.getIntExtra("INTRES", 0);
		            if (987654321!=nResult) {
                      try{
                			jsnVal = new JSONObject(strJsn);
            				if(jsnVal.getInt("taskid") == jsnTask.getInt("taskid")){
            					jsnTask = jsnVal;
            					int nTsSize = jsnVal.getInt("size");
            					int nApply = jsnVal.getInt("apply");
	                            if(nTsSize>0
	                            		&&(nTsSize>nApply
	                            				||(bWixiApply
	                            						&&nSeleWixiId==jsnVal.getInt("taskid")))){//申请人数大于0且未达到审核人数
	                            	txtTips.setVisibility(View.GONE);
	                            }
	                            else{
	                            	if(null!=tmTimer){
	                            		tmTimer.cancel();
										tmTimer = null;
									}
	                            	disenableButton();//按钮失效
	            	                spinAcco.setEnabled(true);
		                            txtTips.setVisibility(View.VISIBLE);
		                            secView.setVisibility(View.INVISIBLE);
		                            //已申请则放弃申请
		                    		if(bWixiApply){
		        		                intService = new Intent(ScreenActivity.this, MainService.class);//初始化
		        		                intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
		        		                intService.putExtra("STARTQUERY", "applyVote");//方法名称
		        		                intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
		        		                intService.putExtra("WIXITYPE", jsnTask.getInt("tasktype"));
		        		                intService.putExtra("WIXIACCO", strSeleAcco);
		        		                intService.putExtra("APPLY", 0);//0:放弃  1:申请
		        				        startService(intService);//启动服务
		                    		}
	                            }
            				}
    					}
    					catch(Exception e){
    						e.printStackTrace();
    					}
		            }
					break;
				case SockThread.CMD_DELETEWIXI://处理微信审核用户列表信息
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
		            strJsn = intent.getStringExtra("STRJSN");
		            nResult = intent.getIntExtra("INTRES", 0);
		            if (987654321!=nResult) {
                      try{
                			jsnVal = new JSONObject(strJsn);
            				if(jsnVal.getInt("taskid") == jsnTask.getInt("taskid")){
	                        	if(null!=tmTimer){
	                                tmTimer.cancel();
									tmTimer = null;
		                        }
	                        	disenableButton();//按钮失效
	    	                    spinAcco.setEnabled(true);
	                            txtTips.setVisibility(View.VISIBLE);
	                            secView.setVisibility(View.INVISIBLE);
	                            //已申请则放弃申请
	                    		if(bWixiApply){
	        		                intService = new Intent(ScreenActivity.this, MainService.class);//初始化
	        		                intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
	        		                intService.putExtra("STARTQUERY", "applyVote");//方法名称
	        		                intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
	        		                intService.putExtra("WIXITYPE", jsnTask.getInt("tasktype"));
	        		                intService.putExtra("WIXIACCO", strSeleAcco);
	        		                intService.putExtra("APPLY", 0);//0:放弃  1:申请
	        				        startService(intService);//启动服务
	                    		}
            				}
    					}
    					catch(Exception e){
    						e.printStackTrace();
    					}
		            }
					break;
				case SockThread.CMD_SAVEVOTE://处理上传图片回复信息
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
                    if(null!=tmTimer){
                        tmTimer.cancel();
						tmTimer = null;
                    }
                	txtProg.setVisibility(View.GONE);//隐藏进度信息
                    secView.setVisibility(View.INVISIBLE);
                    spinAcco.setEnabled(true);
                	btnCommit.setEnabled(true);//启动提交按钮
                    btnCommit.setBackgroundResource(R.drawable.btnlogin);
		            strJsn = intent.getStringExtra("STRJSN");
		            nResult = intent.getIntExtra("INTRES", 0);
					switch(nResult){
					case 0:
                        Toast.makeText(ScreenActivity.this, R.string.commit0_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 1:
                        //删除所有待上传文件
						String strPath = edtImgPath1.getText().toString();
						if(strPath.length()>0){
							QRCode.deleteGalleryImage(ScreenActivity.this,strPath);
						}
						strPath = edtImgPath2.getText().toString();
						if(strPath.length()>0){
							QRCode.deleteGalleryImage(ScreenActivity.this,strPath);
						}
						strPath = edtImgPath3.getText().toString();
						if(strPath.length()>0){
							QRCode.deleteGalleryImage(ScreenActivity.this,strPath);
						}
						strPath = edtImgPath4.getText().toString();
						if(strPath.length()>0){
							QRCode.deleteGalleryImage(ScreenActivity.this,strPath);
						}
						strPath = edtImgPath5.getText().toString();
						if(strPath.length()>0){
							QRCode.deleteGalleryImage(ScreenActivity.this,strPath);
						}
						try{
    			    		for(Iterator<Map.Entry<String, JSONObject>> it=mapFile.entrySet().iterator();it.hasNext();){
    			    			Map.Entry<String,JSONObject> jsnEntry = it.next();
                        		File file = new File(jsnEntry.getValue().getString("filepath"));
                        		file.delete();
    			    		}
    			    	}
    			    	catch(Exception e){
    			    		e.printStackTrace();
    			    	}
                    	edtImgPath1.setText("");
                    	edtImgPath2.setText("");
                    	edtImgPath3.setText("");
                    	edtImgPath4.setText("");
                    	edtImgPath5.setText("");
						strImagePath1 = "";
						strImagePath2 = "";
						strImagePath3 = "";
						strImagePath4 = "";
						strImagePath5 = "";
                    	disenableButton();//按钮失效
                        Toast.makeText(ScreenActivity.this, R.string.commit1_activity_screen, Toast.LENGTH_SHORT).show();
                        //触发记录数据库
                        try{
                			jsnVal = new JSONObject(strJsn);
	        				if(jsnVal.getInt("taskid") == jsnTask.getInt("taskid")){
	        					//入库处理
	        					dbase.saveWeixinVote(jsnVal);
	        					//保存任务
	        					dbase.saveWeixinTask(jsnTask.getInt("taskid"),
                						jsnTask.getString("title"),
                						jsnTask.getString("addr"),
                						System.currentTimeMillis()/1000);
	        				}
            			}
						catch(Exception e){
							e.printStackTrace();
						}
						break;
					case 2:
                        Toast.makeText(ScreenActivity.this, R.string.commit2_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 3:
                        Toast.makeText(ScreenActivity.this, R.string.commit3_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 4:
                        Toast.makeText(ScreenActivity.this, R.string.commit4_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 5:
                        Toast.makeText(ScreenActivity.this, R.string.commit5_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 6:
                        Toast.makeText(ScreenActivity.this, R.string.commit6_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 7:
                        Toast.makeText(ScreenActivity.this, R.string.commit6_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					case 987654321:
                        Toast.makeText(ScreenActivity.this, R.string.committimeout_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					default:
                        Toast.makeText(ScreenActivity.this, R.string.commitother_activity_screen, Toast.LENGTH_SHORT).show();
						break;
					}
					break;
				case SockThread.CMD_GETWIXIUSER://处理微信账号列表
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
                    if(987654321!=nResult){
	                    try{
                			JSONArray jsnArr = new JSONArray(strJsn);
                			for(int i=0;i<jsnArr.length();i++){
            					JSONObject jsn = jsnArr.getJSONObject(i);
            					if(1==jsn.getInt("verify")||100==jsn.getInt("verify")){
	                                boolean bHave = false;
            						String strWixiAcco = jsn.getString("wixiacco");
	                                for(int j=0;j<adapter.getCount();j++){
	                                	if(strWixiAcco.equals(adapter.getItem(j))){
	                                		bHave = true;
	                                		break;
	                                	}
	                                }
	                                if(!bHave){
	        							adapter.add(strWixiAcco);
	                                }
            					}
                			}
                			//找到唯一合适项后自动选中
                			if(adapter.getCount()==2){
                				spinAcco.setSelection(1);
                			}
	                    }
	                    catch(Exception e){
	                    	e.printStackTrace();
	                    }
					}
					break;
				case SockThread.CMD_GETWIXIINFO://处理微信可刷状态
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					if(987654321!=nResult){
                	    try{
                            jsnVal = new JSONObject(strJsn);
                            nWixiAble = jsnVal.getInt("able");
	                	}
	                	catch(Exception e){
	                		e.printStackTrace();
	                	}
                	}
				    break;
				case SockThread.CMD_ADDWIXIUSER://处理微信账号信息
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					if(987654321!=nResult){
                	    try{
                            new JSONObject(strJsn);
	                	}
	                	catch(Exception e){
	                		e.printStackTrace();
	                	}
                	}
				    break;
				case SockThread.CMD_DELWIXIUSER://处理删除微信账号
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					if(987654321!=nResult){
                	    try{
                            jsnVal = new JSONObject(strJsn);
                            adapter.remove(jsnVal.getString("wixiacco"));
	                	}
	                	catch(Exception e){
	                		e.printStackTrace();
	                	}
                	}
				    break;
				case 20001://处理上传前响应信息
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
                    if(1==nResult){
	                    StringBuilder strTips = new StringBuilder();
	                    strTips.append(getResources().getString(R.string.filename_activity_screen));
	                    strTips.append("[");
	                    strTips.append(nFileIndex);
	                    strTips.append("]");
	                    strTips.append(getResources().getString(R.string.fileupbeg_activity_weixin));
	                    txtProg.setText(strTips.toString());
                    }
					break;
				case 20002://处理上传过程响应信息
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
                    if(1==nResult){
	                    try{
                			jsnVal = new JSONObject(strJsn);
		                    StringBuilder strTips = new StringBuilder();
		                    strTips.append(getResources().getString(R.string.filename_activity_screen));
		                    strTips.append("[");
		                    strTips.append(nFileIndex);
		                    strTips.append("]");
		                    strTips.append(getResources().getString(R.string.fileupval_activity_weixin));
		                    strTips.append(jsnVal.getInt("prog"));
		                    strTips.append("%");
		                    txtProg.setText(strTips.toString());
	                    }
	                    catch(Exception e){
	                    	e.printStackTrace();
	                    }
                    }
					break;
				case 20003://处理上传结束响应信息
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
                    if(1==nResult){
	                    try{
		                    StringBuilder strTips = new StringBuilder();
		                    strTips.append(getResources().getString(R.string.filename_activity_screen));
		                    strTips.append("[");
		                    strTips.append(nFileIndex);
		                    strTips.append("]");
		                    strTips.append(getResources().getString(R.string.fileupend_activity_weixin));
		                    txtProg.setText(strTips.toString());
        			    	jsnVal = new JSONObject(strJsn);
        			    	if(mapFile.containsKey(jsnVal.getString("filename")))
                		    	mapFile.put(jsnVal.getString("filename"), jsnVal);
	                    	boolean bAllUp = true;
	        	            //继续上传下一个未上传文件
        		    		for(Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();){
        		    			Map.Entry<String,JSONObject> jsn = it.next();
        		    			if(0==jsn.getValue().getInt("prog")){//进度为0表文件未上传，继续上传
	        	        			nFileIndex++;
                                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
                                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
                                    intService.putExtra("STARTQUERY", "upFile");//方法名称
                                    intService.putExtra("STRJSN", jsn.getValue().toString());
                                    startService(intService);//启动服务
        	                        bAllUp = false;
        			                break;
        		    			}
        		    		}
        		    		if(bAllUp){
	                            boolean bCheckOk = true;
	                            JSONArray jsnName = new JSONArray();
	                            JSONArray jsnTime = new JSONArray();
	        		    		for(Iterator<Map.Entry<String, JSONObject>> it = mapFile.entrySet().iterator(); it.hasNext();){
	        		    			Map.Entry<String,JSONObject> jsn = it.next();
	        		    			if(jsn.getKey().indexOf("wx_"+nSeleWixiId)==0){
		        		    			jsnName.put(jsn.getKey());
		        		    			jsnTime.put(jsn.getValue().getString("filetime"));
	        		    			}
	        		    			else{
	                                   bCheckOk = false;
	        		    			}
	        		    		}
	                            if(bCheckOk){
			                        JSONObject jsnTmp = new JSONObject();
                                    jsnTmp.put("taskid", nSeleWixiId);
                                    jsnTmp.put("tasktype", jsnTask.getInt("tasktype"));
                                    jsnTmp.put("wixiacco", strSeleAcco);
                                    jsnTmp.put("price", dUserWixi);
                                    jsnTmp.put("names", jsnName);
                                    jsnTmp.put("times", jsnTime);
                                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
                                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
                                    intService.putExtra("STARTQUERY", "saveVote");//方法名称
		                            intService.putExtra("STRJSN", jsnTmp.toString());
	                                startService(intService);//启动服务
	                            }
	                            else{
	            					Toast.makeText(ScreenActivity.this, R.string.filefail_activity_screen, Toast.LENGTH_SHORT).show();
	                            }
        		    		}
	                    }
	                    catch(Exception e){
	                    	e.printStackTrace();
	                    }
                    }
                    else{
	                    StringBuilder strTips = new StringBuilder();
	                    strTips.append(getResources().getString(R.string.filename_activity_screen));
	                    strTips.append("[");
	                    strTips.append(nFileIndex);
	                    strTips.append("]");
	                    strTips.append(getResources().getString(R.string.fileuprst_activity_weixin));
	                    strTips.append("(");
	                    strTips.append(nResult);
	                    strTips.append(")");
	                    txtProg.setText(strTips.toString());
                        spinAcco.setEnabled(true);
    	            	btnCancel.setEnabled(true);//按钮开放
    	            	btnCancel.setBackgroundResource(R.drawable.btnorang);
    	            	btnCommit.setEnabled(true);//按钮开放
	                    btnCommit.setBackgroundResource(R.drawable.btnlogin);
                    	Toast.makeText(ScreenActivity.this, R.string.fileuperror_activity_screen, Toast.LENGTH_SHORT).show();
                    }
					break;
				case 10005://处理提交申请
	            	try{
	            		if(strSeleAcco.length()<=0){
	            			if(lsAcco.size()<=1){
								Toast.makeText(ScreenActivity.this, R.string.addtips_activity_screen, Toast.LENGTH_SHORT).show();
								//通知主界面切换页签
								Intent myIntent = new Intent();
								myIntent.setAction("android.intent.action.SOFT_BROADCAST");
								myIntent.putExtra("INTMSG", 10002);
								myIntent.putExtra("INTRES", 0);
								myIntent.putExtra("TABNAME", "android.intent.action.WEIXIN_BROADCAST");
								sendBroadcast(myIntent);
	            			}
	            			else{
	            				Toast.makeText(ScreenActivity.this, R.string.seletips_activity_screen, Toast.LENGTH_SHORT).show();
	            			}
	            			break;
	            		}
	            		if(0==nWixiAble){
							Toast.makeText(ScreenActivity.this, R.string.abletips_activity_screen, Toast.LENGTH_SHORT).show();
							break;
	            		}
						if(1==dbase.isVoteWeixin(jsnTask.getInt("taskid"), strSeleAcco)){
							Toast.makeText(ScreenActivity.this, R.string.applytips3_activity_screen, Toast.LENGTH_SHORT).show();
							break;
	            		}
            			if(jsnTask.getString("addr").indexOf("http://mp.weixin.qq.com/")==0){
            				//同类链接每日最大刷单数限制
							int nVoteTmp = 0;//今日评论数
							Date nowDate = new Date();//当前日期
							
							SimpleDateFormat dDate = new SimpleDateFormat("yyyy-MM-dd");
							SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date dtBeg = dFormat.parse(dDate.format(nowDate)+" 00:00:00");
							Date dtEnd = dFormat.parse(dDate.format(nowDate)+" 23:59:59");
							nVoteTmp = dbase.readWeixinVoteMax(strSeleAcco,"http://mp.weixin.qq.com/",dtBeg.getTime()/1000,dtEnd.getTime()/1000);
							if(nVoteTmp>=nVoteMax){
								Toast.makeText(ScreenActivity.this, R.string.applytips6_activity_screen, Toast.LENGTH_SHORT).show();
								break;
            				}
            			}
        				if(jsnTask.has("end")&&jsnTask.getInt("end")>0
        						&&(int)(System.currentTimeMillis()/1000)>jsnTask.getInt("end")){
		                    //刷新任务列表
		                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
		                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
		                    intService.putExtra("STARTQUERY", "getWixiList");//方法名称
		                    startService(intService);//启动服务
							Toast.makeText(ScreenActivity.this, R.string.applytips7_activity_screen, Toast.LENGTH_SHORT).show();
							break;
        				}
        				if(jsnTask.has("time")&&jsnTask.getString("time").length()>15){
							String strTime = jsnTask.getString("time");
							Date nowDate = new Date();//当前日期
							
							SimpleDateFormat dDate = new SimpleDateFormat("yyyy-MM-dd");
							SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Date dtBeg = dFormat.parse(dDate.format(nowDate)+" "+strTime.substring(0, 8));
							Date dtEnd = dFormat.parse(dDate.format(nowDate)+" "+strTime.substring(9, 17));
							if(nowDate.getTime()<dtBeg.getTime()
									||nowDate.getTime()>dtEnd.getTime()){
								Toast.makeText(ScreenActivity.this, R.string.applytips8_activity_screen, Toast.LENGTH_SHORT).show();
								break;
							}
        				}
    					//已申请则直接提示
    					if(bWixiApply){
                        	btnCancel.setEnabled(true);
							btnCancel.setBackgroundResource(R.drawable.btnorang);
							Toast.makeText(ScreenActivity.this, R.string.applytips_activity_screen, Toast.LENGTH_SHORT).show();
							break;
    					}
						
						String strBasePath = QRCode.getDDWeixinCodePath(ScreenActivity.this);
					    if(1!=QRCode.deleteGalleryImage(ScreenActivity.this,strBasePath+"/"+DD_ACCO_FILE)){
					    	Log.e(TAG,"dele error:"+strBasePath+"/"+DD_ACCO_FILE);
					    }
    					
					    if(1!=QRCode.deleteGalleryImage(ScreenActivity.this,strBasePath+"/"+DD_ADDR_FILE)){
					    	Log.e(TAG,"dele error:"+strBasePath+"/"+DD_ADDR_FILE);
					    }
						//启动客户端常规申请
	                    intService = new Intent(ScreenActivity.this, MainService.class);//初始化
	                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
	                    intService.putExtra("STARTQUERY", "applyVote");//方法名称
	                    intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
	                    intService.putExtra("WIXITYPE", jsnTask.getInt("tasktype"));
	                    intService.putExtra("WIXIACCO", strSeleAcco);
	                    intService.putExtra("APPLY", 1);//0:放弃  1:申请
						startService(intService);//启动服务
	            	}
	            	catch(Exception e){
	            		e.printStackTrace();
	            	}
	            	break;
				case 10009://处理任务加载信息
					nSeleWixiId = intent.getIntExtra("WIXIID", 0);
					bWixiApply = intent.getBooleanExtra("WIXIAPPLY", false);
					nVoteMax = intent.getIntExtra("VOTEMAX", 8);
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					if(1==nResult){
						try{
							DecimalFormat dlTemp = new DecimalFormat("0.00");
                			jsnVal = new JSONObject(strJsn);
	        				if(jsnVal.has("taskid")){
	        					boolean bChange = (!jsnTask.has("taskid")||jsnVal.getInt("taskid")!=jsnTask.getInt("taskid"));
	        					if(bChange){
	                                edtImgPath1.setText("");
	                                edtImgPath2.setText("");
	                                edtImgPath3.setText("");
	                                edtImgPath4.setText("");
	                                edtImgPath5.setText("");
	                                strImagePath1 = "";
	                                strImagePath2 = "";
	                                strImagePath3 = "";
	                                strImagePath4 = "";
	                                strImagePath5 = "";
	        						jsnTask = jsnVal;
									double dTaskPrice = jsnTask.getDouble("price");
									double dUserPrice = jsnUser.getDouble("useprice");
			                        switch(jsnTask.getInt("tasktype")){
				                    case 1:
				                    case 2:
				                    case 3:
				                    case 4:
				                    case 31:
				                    case 41:
				                    	if(dUserPrice<5)
				                    		dUserWixi = Math.floor(dTaskPrice*0.5);
				                    	else if(dUserPrice<7)
				                    		dUserWixi = Math.floor(dTaskPrice*0.6);
				                    	else
				                    		dUserWixi = Math.floor(dTaskPrice*0.7);
				                    	break;
				                    default:
				                    	if(dUserPrice<5)
				                    		dUserWixi = Math.floor(dTaskPrice*0.3);
				                    	else if(dUserPrice<7)
				                    		dUserWixi = Math.floor(dTaskPrice*0.4);
				                    	else
				                    		dUserWixi = Math.floor(dTaskPrice*0.5);
				                    	break;
			                        }							            					
	        						if(jsnTask.has("water"))//有水印设置
	        							bWater = (1==jsnTask.getInt("water"));
				                    edtTimeSlot.setText("00:00:00-23:59:59");
		        					if(jsnTask.has("time")&&jsnTask.getString("time").length()>15){//限定时间段
		                                edtTimeSlot.setText(jsnTask.getString("time"));
		                			}
				                    edtEndTime.setText("无限制");
			        				if(jsnTask.has("end")&&jsnTask.getInt("end")>0){
			        					SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        	                long lEndTime = jsnTask.getInt("end");
			        	                edtEndTime.setText(dFormat.format(lEndTime*1000));
			        				}
		                            //每单用秒
		                            nSecond = 15*60;
		                            if(jsnTask.has("tmout"))//定义了申请超时时间
			        					nSecond = jsnTask.getInt("tmout");
			                    	edtPrice.setText(dlTemp.format(dUserWixi/100)+getResources().getString(R.string.unit_money));
			                    	edtPrice.setTextColor(getResources().getColor(R.color.red));//红色
			        				String strAcco = jsnTask.getString("acco").trim();
			        				if(strAcco.length()>0){
			                            edtAcco.setText(strAcco);
			        					imgCopyAcco.setBackgroundResource(R.drawable.copynorm);
			        				}
			        				else{
			                            edtAcco.setText("");
			        					imgCopyAcco.setBackgroundResource(R.drawable.copydisable);
			        				}
			        				String strAddr = jsnTask.getString("addr").trim();
			        				if(strAddr.length()>0){
			                            edtAddr.setText(strAddr);
			        					imgCopyAddr.setBackgroundResource(R.drawable.copynorm);
			        				}
			        				else{
			                            edtAddr.setText("");
			        					imgCopyAddr.setBackgroundResource(R.drawable.copydisable);
			        				}
			        				String strSend = jsnTask.getString("send").trim();
			        				if(strSend.length()>0){
			                            edtSend.setText(strSend);
			        					imgCopySend.setBackgroundResource(R.drawable.copynorm);
			        				}
			        				else{
			                            edtSend.setText("");
			        					imgCopySend.setBackgroundResource(R.drawable.copydisable);
			        				}
		                    		edtDescr.setText(jsnTask.getString("descr"));
				                    disenableButton();//按钮失效
		                            txtTips.setVisibility(View.GONE);
	        					}
		        				//已开启申请
			                	if(bWixiApply){
				                	btnCancel.setEnabled(true);
									btnCancel.setBackgroundResource(R.drawable.btnorang);
				                    
    		                        int nLastSec = intent.getIntExtra("LASTSEC", 0);
    		                        long lPauseTime = intent.getLongExtra("PAUSETIME", 0);
    		                        
    		                        strSeleAcco = intent.getStringExtra("SELEACCO");
    		                        for(int i=0;i<adapter.getCount();i++){
    		                        	if(strSeleAcco.equals(adapter.getItem(i).toString())){
		    				            	spinAcco.setSelection(i, true);
		    			    				spinAcco.setEnabled(false);
		    			    				break;
    		                        	}
    		                        }
    		                        
    		                        nSecond = (int)((lPauseTime-System.currentTimeMillis())/1000)+nLastSec;
    		                        if(nSecond>0){
    		                			btnImage1.setEnabled(true);
    		                        	btnImage1.setBackgroundResource(R.drawable.btnnorm24);
    		                			if(null==tmTimer){
    								        tmTimer = new Timer();
    								        tmTask = new TimerTask() {
    		                                    @Override
    		                                    public void run() {
    		                                        Message message = new Message();
    		                                        message.what = 10011;  
    		                                        message.arg1 = --nSecond;
    		                                        hdTask.sendMessage(message);
    		                                    }
    		                                };
	                                        //实现每秒执行一次定时器的任务
    		                        		tmTimer.schedule(tmTask, 0, 1000);
    						        		secView.setValue(Integer.toString(nSecond)+" "
    						        				+getResources().getString(R.string.secunit_activity_screen));
    		                            	secView.setVisibility(View.VISIBLE);
    		                			}
    		                        }
			                	}
	        				}
	        				else{
                                if(null!=tmTimer){
                                    tmTimer.cancel();
    								tmTimer = null;
                                }
            	            	disenableButton();//按钮失效
		                        spinAcco.setEnabled(true);
	                            txtTips.setVisibility(View.VISIBLE);
	                            secView.setVisibility(View.INVISIBLE);
	        				}
		                }
		                catch(Exception e){
	                        e.printStackTrace();
		                }
					}
					break;
				case SockThread.CMD_GETUSERINFO:// 账号用户信息
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
                    if (987654321!=nResult) {
						try {
							jsnUser = new JSONObject(strJsn);
						}
						catch(Exception e){
							e.printStackTrace();
						}
                    }
					break;
				}
			}
		}
	}
	    
	private Handler hdTask = new Handler() {

        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case 10011:
        			try{
        				if(msg.arg1<=0){
	                        if(null!=tmTimer){
	                            tmTimer.cancel();
									tmTimer = null;
	                        }
	                		secView.setValue("0 "+
	                				getResources().getString(R.string.secunit_activity_screen));
	                    	secView.setVisibility(View.INVISIBLE);
                            spinAcco.setEnabled(true);
	                    	disenableButton();//按钮失效
		                    Intent intService = new Intent(ScreenActivity.this, MainService.class);//初始化
		                    intService.putExtra("STARTCLASS", "com.example.pinglundi.ScreenActivity");//类名称
		                    intService.putExtra("STARTQUERY", "applyVote");//方法名称
		                    intService.putExtra("WIXIID", jsnTask.getInt("taskid"));
		                    intService.putExtra("WIXITYPE", jsnTask.getInt("tasktype"));
		                    intService.putExtra("WIXIACCO", strSeleAcco);
		                    intService.putExtra("APPLY", 0);//0:放弃  1:申请
		            		startService(intService);//启动服务
        				}
        				else{
		        			secView.setValue(Integer.toString(msg.arg1)+" "
		        					+getResources().getString(R.string.secunit_activity_screen));
        				}
        			}
        			catch(Exception e){
        				e.printStackTrace();
        			}
        			break;
                default:
                    break;
                }
        }
	};
    
    //下载账号二维码子线程
	private Runnable downAccoRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				String strAcco = jsnTask.getString("acco");
            	if(strAcco.length()>0){
            		String strDown = QRCode.getDDWeixinCodePath(ScreenActivity.this)+"/"+DD_ACCO_FILE;
            		String strDesc = getResources().getString(R.string.wxaccodesc_activity_screen);
            		if(strAcco.indexOf("http://")<0&&strAcco.indexOf("www.")<0&&strAcco.length()<=64){
		        		final int nResult = QRCode.downImage("http://open.weixin.qq.com/qr/code/?username="+strAcco, strDown);
		        		runOnUiThread(new Runnable(){ public void run(){
		        		if(1==nResult){
							Toast.makeText(ScreenActivity.this, R.string.codetips_activity_screen, Toast.LENGTH_SHORT).show();
							QRCode.flashGalleryImage(ScreenActivity.this,strDown,DD_ACCO_FILE,strDesc);
		        		}
		        		else{
					    	Toast.makeText(ScreenActivity.this, getResources().getString(R.string.failtips_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
		        		}
		        		}});
            		}
            		else{
		        		final int nResult = QRCode.downImage(strAcco, strDown);
		        		runOnUiThread(new Runnable(){ public void run(){
		        		if(1==nResult){
							Toast.makeText(ScreenActivity.this, R.string.codetips_activity_screen, Toast.LENGTH_SHORT).show();
							QRCode.flashGalleryImage(ScreenActivity.this,strDown,DD_ACCO_FILE,strDesc);
		        		}
		        		else{
					    	Toast.makeText(ScreenActivity.this, getResources().getString(R.string.failtips_activity_screen)+"["+nResult+"]", Toast.LENGTH_SHORT).show();
		        		}
		        		}});
            		}
            	}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	};
	    
    private void selectImage(int nIndex) {
        Intent intent = null;
        
    	intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK); 
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
		startActivityForResult(intent, nIndex);
    }
    
	private void appendMessage(String strImagePath,String strImageTime,int nUserId,int nIndex) {
		try {
            File fImage = new File(strImagePath);
			if (fImage.isFile()&&fImage.exists()) {
				JSONObject jsnMessage = new JSONObject();
				jsnMessage.put("type", 2);
				jsnMessage.put("prog", 0);//进度0%
				jsnMessage.put("rlst", 0);//上传状态0未上传
				jsnMessage.put("taskid", nSeleWixiId);//所属任务
				jsnMessage.put("filename", fImage.getName());//文件名
				jsnMessage.put("filepath", strImagePath);//文件路径
				jsnMessage.put("filetime", strImageTime);//文件时间

                mapFile.put(fImage.getName(), jsnMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	private void disenableButton(){
    	btnImage1.setEnabled(false);
    	btnImage1.setBackgroundResource(R.drawable.btnnormdisable24);
    	btnImage2.setEnabled(false);
    	btnImage2.setBackgroundResource(R.drawable.btnnormdisable24);
    	btnImage3.setEnabled(false);
    	btnImage3.setBackgroundResource(R.drawable.btnnormdisable24);
    	btnImage4.setEnabled(false);
    	btnImage4.setBackgroundResource(R.drawable.btnnormdisable24);
    	btnImage5.setEnabled(false);
    	btnImage5.setBackgroundResource(R.drawable.btnnormdisable24);
    	btnCancel.setEnabled(false);
    	btnCancel.setBackgroundResource(R.drawable.btnlogindisable);
    	btnCommit.setEnabled(false);
    	btnCommit.setBackgroundResource(R.drawable.btnlogindisable);
	}

}

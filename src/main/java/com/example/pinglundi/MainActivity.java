package com.example.pinglundi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.sock.SockThread;
import com.example.util.QRCode;

import java.io.File;

// 启动页: 登录，然后按页面的广播显示任务页和微信任务页
public class MainActivity extends Activity {

	private static final String TASK = "android.intent.action.TASK_BROADCAST";
	private static final String SCREEN = "android.intent.action.SCREEN_BROADCAST";

	private MainReceiver receiver = new MainReceiver();
	private EditText edtAcco = null;
	private EditText edtPswd = null;
	private String strPage = TASK;		//当前显示的页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		edtAcco = (EditText)findViewById(R.id.account);
		edtPswd = (EditText)findViewById(R.id.password);
		Button btnLogin = (Button)findViewById(R.id.btnlogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strAcco = edtAcco.getText().toString().trim();
				String strPswd = edtPswd.getText().toString();
				if(strAcco.length() <= 0 || strPswd.length() <= 0) {
					Toast.makeText(MainActivity.this, R.string.empty_activity_main, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intService = new Intent(MainActivity.this, MainService.class);
				intService.putExtra("STARTCLASS", "com.example.pinglundi.MainActivity");
				intService.putExtra("STARTQUERY", "login");
				intService.putExtra("ACCOUNT", strAcco);
				intService.putExtra("PASSWORD", strPswd);
				startService(intService);
			}
		});

		// 二维码和截图的存放目录
		new File(QRCode.getDDWeixinCodePath(this)).mkdirs();
		new File(QRCode.getBaseFilesPath(this)).mkdirs();

		IntentFilter filter = new IntentFilter("android.intent.action.SOFT_BROADCAST");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		stopService(new Intent(this, MainService.class));
		super.onDestroy();
	}

	// 显示页面
	private void showPage(String strAction) {
		Class<?> clsPage;
		if(TASK.equals(strAction)) {
			clsPage = TaskActivity.class;
		} else if(SCREEN.equals(strAction)) {
			clsPage = ScreenActivity.class;
		} else {
			return;		// 其它页面不在本程序中
		}
		strPage = strAction;
		Intent intent = new Intent(this, clsPage);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	private class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int nResult = intent.getIntExtra("INTRES", 0);
			switch(intent.getIntExtra("INTMSG", 10000)) {
			case SockThread.CMD_USERLOGIN:		// 登录应答
				if(1 == nResult) {
					showPage(TASK);
				} else {
					Toast.makeText(MainActivity.this, getString(R.string.loginfail_activity_main) + "[" + nResult + "]",
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 10008:	// 连接结果
				if(0 == nResult) {
					Toast.makeText(MainActivity.this, R.string.connfail_activity_main, Toast.LENGTH_SHORT).show();
				}
				break;
			case 10002:	// 切换页面
				showPage(intent.getStringExtra("TABNAME"));
				break;
			case 10003:	// 返回键
				if(SCREEN.equals(strPage)) {
					showPage(TASK);
				} else {
					moveTaskToBack(true);
				}
				break;
			case 10001:	// 页面菜单打开
				Intent myIntent = new Intent(strPage);
				myIntent.putExtra("INTMSG", 10005);
				myIntent.putExtra("INTRES", 0);
				sendBroadcast(myIntent);
				break;
			default:
				break;
			}
		}
	}
}

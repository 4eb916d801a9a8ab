package com.example.pinglundi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import com.example.sock.SockThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// 后台服务: 持有与任务服务器的连接，转发服务器消息给各页面，处理页面的请求
public class MainService extends Service {

	private static final String TAG = "MainService";
	private static final String SOFT = "android.intent.action.SOFT_BROADCAST";
	private static final String TASK = "android.intent.action.TASK_BROADCAST";
	private static final String SCREEN = "android.intent.action.SCREEN_BROADCAST";

	private SockThread sock = new SockThread();
	private boolean bStarted = false;	//连接已启动

	private int nLookTaskId = 0;		//查看的评论任务
	private int nWixiId = 0;			//查看或报名的微信任务
	private boolean bWixiApply = false;	//是否已报名
	private String strSeleAcco = "";	//报名用的微信号
	private int nLastSec = 0;			//暂停时剩余秒数
	private long lPauseTime = 0;		//暂停时间(毫秒)

	// 服务器消息转发给页面
	private final Handler hndSock = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String strJsn = (msg.obj == null) ? "" : msg.obj.toString();
			switch(msg.what) {
			case SockThread.CMD_USERLOGIN:
			case 10008:
				send(SOFT, msg.what, msg.arg1, strJsn);
				break;
			case SockThread.CMD_GETTASKLIST:
			case SockThread.CMD_UPDATETASK:
			case SockThread.CMD_DELETETASK:
				send(TASK, msg.what, msg.arg1, strJsn);
				break;
			case SockThread.CMD_GETUSERINFO:
			case SockThread.CMD_GETWIXIUSER:
				send(TASK, msg.what, msg.arg1, strJsn);
				send(SCREEN, msg.what, msg.arg1, strJsn);
				break;
			case SockThread.CMD_GETWIXIINFO:
			case SockThread.CMD_ADDWIXIUSER:
			case SockThread.CMD_DELWIXIUSER:
				send(SCREEN, msg.what, msg.arg1, strJsn);
				break;
			case SockThread.CMD_GETWIXILIST:
				sendUser(TASK);
				sendWixi(TASK, msg.what, msg.arg1, strJsn, null);
				break;
			case SockThread.CMD_UPDATEWIXI:
				sendUser(TASK);		// 然后同删除一样转发
			case SockThread.CMD_DELETEWIXI:
				sendWixi(TASK, msg.what, msg.arg1, strJsn, null);
				sendWixi(SCREEN, msg.what, msg.arg1, strJsn, null);
				break;
			case SockThread.CMD_SAVEVOTE:
				if(1 == msg.arg1) bWixiApply = false;
				sendWixi(TASK, msg.what, msg.arg1, strJsn, null);
				sendWixi(SCREEN, msg.what, msg.arg1, strJsn, null);
				break;
			case SockThread.CMD_APPLYVOTE:
				onApplyVote(msg.arg1, strJsn);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null) return START_STICKY;

		String strClass = intent.getStringExtra("STARTCLASS");
		String strQuery = intent.getStringExtra("STARTQUERY");
		String strPage = "com.example.pinglundi.ScreenActivity".equals(strClass) ? SCREEN : TASK;
		try {
			if("login".equals(strQuery)) {
				login(intent.getStringExtra("ACCOUNT"), intent.getStringExtra("PASSWORD"));
			} else if("load".equals(strQuery)) {
				load(strPage);
			} else if("looktask".equals(strQuery)) {
				nLookTaskId = intent.getIntExtra("TASKID", 0);
			} else if("lookwixi".equals(strQuery)) {
				nWixiId = intent.getIntExtra("TASKID", 0);
			} else if("pause".equals(strQuery)) {
				nLastSec = intent.getIntExtra("LASTSEC", 0);
				lPauseTime = System.currentTimeMillis();
			} else if("applyVote".equals(strQuery)) {
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("taskid", intent.getIntExtra("WIXIID", 0));
				jsnVal.put("tasktype", intent.getIntExtra("WIXITYPE", 0));
				jsnVal.put("wixiacco", intent.getStringExtra("WIXIACCO"));
				jsnVal.put("flag", intent.hasExtra("WIXIFLAG") ? intent.getStringExtra("WIXIFLAG") : "");
				jsnVal.put("apply", intent.getIntExtra("APPLY", 0));
				sock.applyVote(jsnVal);
			} else if("getWixiList".equals(strQuery)) {
				sock.getWixiList();
			} else if("saveVote".equals(strQuery)) {
				sock.saveVote(new JSONObject(intent.getStringExtra("STRJSN")));
			} else if("upFile".equals(strQuery)) {
				upFile(new JSONObject(intent.getStringExtra("STRJSN")));
			}
		} catch(Exception e) {
			Log.e(TAG, "onStartCommand error!");
			e.printStackTrace();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if(bStarted) logout(sock);
		super.onDestroy();
	}

	// 登录: 上次未登录成功(密码错误或连不上)时换一个新连接
	private void login(String strAcco, String strPswd) {
		if(bStarted && sock.getUser() == null) {
			logout(sock);
			sock = new SockThread();
		}
		bStarted = true;
		String strAndroid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		sock.userLogin(hndSock, getString(R.string.server_ip), getResources().getInteger(R.integer.server_port),
				strAcco, strPswd, strAndroid == null ? "" : strAndroid, new JSONArray());
	}

	// userLogout 要等待 3 秒，放到子线程
	private void logout(final SockThread sockOld) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sockOld.userLogout();
			}
		}).start();
	}

	// 页面显示时从缓存取数据
	private void load(String strPage) throws Exception {
		int nResult = sendUser(strPage);
		send(strPage, SockThread.CMD_GETWIXIUSER, nResult, sock.getWeixinUser().toString());
		if(TASK.equals(strPage)) {
			send(strPage, SockThread.CMD_GETTASKLIST, nResult, sock.getTaskView().toString());
			sendWixi(strPage, SockThread.CMD_GETWIXILIST, nResult, sock.getWeixinView().toString(), null);
		} else {
			JSONObject jsnWixi = sock.getWixi();
			send(strPage, SockThread.CMD_GETWIXIINFO, jsnWixi == null ? 987654321 : 1, jsnWixi == null ? "{}" : jsnWixi.toString());

			Intent intent = wixiIntent(strPage, 10009, nWixiId > 0 ? 1 : 987654321,
					sock.getWeixinDetail(nWixiId).toString());
			intent.putExtra("VOTEMAX", sock.getVoteMax());
			if(bWixiApply) {
				intent.putExtra("LASTSEC", nLastSec);
				intent.putExtra("PAUSETIME", lPauseTime);
				intent.putExtra("SELEACCO", strSeleAcco);
			}
			sendBroadcast(intent);
		}
	}

	// 用户信息: 任务页先知道用户，才能数本地的投票次数(服务器的列表可能比页面的 load 先到)
	private int sendUser(String strPage) {
		JSONObject jsnUser = sock.getUser();
		int nResult = (jsnUser == null) ? 987654321 : 1;
		send(strPage, SockThread.CMD_GETUSERINFO, nResult, jsnUser == null ? "{}" : jsnUser.toString());
		return nResult;
	}

	// 报名或放弃的应答
	private void onApplyVote(int nResult, String strJsn) {
		int nApply = 0;
		try {
			JSONObject jsnVal = new JSONObject(strJsn);
			nApply = jsnVal.optInt("apply", 0);
			if(1 == nApply && (1 == nResult || 2 == nResult)) {
				bWixiApply = true;
				nWixiId = jsnVal.getInt("taskid");
				strSeleAcco = jsnVal.getString("wixiacco");
				nLastSec = sock.getWeixinDetail(nWixiId).optInt("tmout", 15 * 60);
				lPauseTime = System.currentTimeMillis();
			} else if(0 == nApply && 987654321 != nResult) {
				bWixiApply = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		sendWixi(TASK, SockThread.CMD_APPLYVOTE, nResult, strJsn, nApply);
		sendWixi(SCREEN, SockThread.CMD_APPLYVOTE, nResult, strJsn, nApply);
	}

	// 上传一个文件: 20001 开始，20002 进度，20003 结束
	private void upFile(final JSONObject jsnFile) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int nResult;
				try {
					post(SCREEN, 20001, 1, jsnFile.toString());
					File file = new File(jsnFile.getString("filepath"));
					String strUrl = getString(R.string.upload_url)
							+ "?uid=" + sock.getUser().getInt("userid")
							+ "&taskid=" + jsnFile.getInt("taskid")
							+ "&name=" + URLEncoder.encode(jsnFile.getString("filename"), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setFixedLengthStreamingMode(file.length());

					InputStream ins = new FileInputStream(file);
					OutputStream outs = conn.getOutputStream();
					byte[] buffer = new byte[4096];
					long lSent = 0;
					int nLength;
					while((nLength = ins.read(buffer)) > 0) {
						outs.write(buffer, 0, nLength);
						lSent += nLength;
						post(SCREEN, 20002, 1, new JSONObject().put("prog", (int) (lSent * 100 / file.length())).toString());
					}
					ins.close();
					outs.close();

					int nStatus = conn.getResponseCode();
					conn.disconnect();
					nResult = (HttpURLConnection.HTTP_OK == nStatus) ? 1 : nStatus;
					if(1 == nResult) jsnFile.put("prog", 100);
				} catch(Exception e) {
					Log.e(TAG, "upFile error!");
					e.printStackTrace();
					nResult = -4;
				}
				post(SCREEN, 20003, nResult, jsnFile.toString());
			}
		}).start();
	}

	private void post(final String strAction, final int nMsg, final int nResult, final String strJsn) {
		hndSock.post(new Runnable() {
			@Override
			public void run() {
				send(strAction, nMsg, nResult, strJsn);
			}
		});
	}

	private Intent intent(String strAction, int nMsg, int nResult, String strJsn) {
		Intent intent = new Intent(strAction);
		intent.putExtra("INTMSG", nMsg);
		intent.putExtra("INTRES", nResult);
		intent.putExtra("STRJSN", strJsn);
		return intent;
	}

	private Intent wixiIntent(String strAction, int nMsg, int nResult, String strJsn) {
		Intent intent = intent(strAction, nMsg, nResult, strJsn);
		intent.putExtra("WIXIID", nWixiId);
		intent.putExtra("WIXIAPPLY", bWixiApply);
		return intent;
	}

	private void send(String strAction, int nMsg, int nResult, String strJsn) {
		sendBroadcast(intent(strAction, nMsg, nResult, strJsn));
	}

	private void sendWixi(String strAction, int nMsg, int nResult, String strJsn, Integer nApply) {
		Intent intent = wixiIntent(strAction, nMsg, nResult, strJsn);
		if(nApply != null) intent.putExtra("APPLY", nApply);
		sendBroadcast(intent);
	}
}

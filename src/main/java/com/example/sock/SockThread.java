/*
 * Runs a client for a line-based JSON protocol over one TCP socket, using three inner threads that
 * share two text buffers. userLogin stores the server address and credentials and starts the
 * threads. RecvThread connects, queues a login or registration request and appends received GBK
 * text to recvBuff. AnalyThread cuts recvBuff into CRLF-terminated replies and routes each one by
 * its cmd field to an on... handler. SendThread drains sendBuff, which the public request builders
 * fill through appendCommand. Handlers update the cached task and account maps and post Messages
 * to the caller's Handler; requests left unanswered for 30 seconds are replayed to their handler
 * as timeouts.
 */
package com.example.sock;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds one connection at a time. Every Message it produces goes to the Handler given
 * to userLogin or register, so that Handler must be set before any thread starts.
 */
public class SockThread
{
	private static final String TAG = "SockThread";
	
	/**
	 * Command codes are written into the cmd field of every request. AnalyCommand switches on the
	 * same field of each reply, so a reply reaches the handler that matches the code of the
	 * request it answers.
	 */
	public final static int CMD_USERBEAT		=1;		//用户心跳
	public final static int CMD_USERLOGIN		=2;		//用户登录
	public final static int CMD_USERINFO		=3;		//用户资料
	public final static int CMD_GETTASKLIST   =4;		//获取任务列表
	public final static int CMD_UPDATETASK	=5;		//任务更新
	public final static int CMD_DELETETASK	=6; 	//删除任务
	
	public final static int CMD_SAVECOMM		=7;		//提交佣金
	public final static int CMD_EDITCOMM		=8;		//驳回佣金
	public final static int CMD_GETCOMM		=9;		//确认佣金
	public final static int CMD_GETEXCHANGE	=10;	//兑换申请
	public final static int CMD_GETCOMMLIST	=11;	//我的佣金
	
	public final static int CMD_DELECOMM		=12;	//删除佣金
	public final static int CMD_GETUSERINFO	=13;	//用户信息
	public final static int CMD_UPDATEPSWD	=14;	//更改密码
	public final static int CMD_GETPENALTY	=15;	//佣金违规
	
	public final static int CMD_BLACKTASK		=16;	//任务计入黑名单
	public final static int CMD_BLACKCOMM		=17;	//佣金计入黑名单
	public final static int CMD_SUCCCOMM		=18;	//确认佣金
	public final static int CMD_GETEXCHTIME	=19;	//获取兑付时间
	
	public final static int CMD_REPORTINFO	=20;	//信息上报
	public final static int CMD_GETBACKLIST	=21;	//获取黑名单
	public final static int CMD_GETBOSSINFO	=22;	//获取罩兄战报
	public final static int CMD_GETBOSSUSER	=23;	//获取旗下用户
	
	public final static int CMD_GETBOSSREBATE =24;	//获取返佣记录
	public final static int CMD_GETBOSSEXCH	=25;	//获取订单记录
	public final static int CMD_GETEXTRAINFO	=26;	//获取额外收益
	public final static int CMD_GETEXTRALIST	=27;	//获取额外任务
	
	public final static int CMD_ADDEXTRAUSER	=28;	//加入额外计划
	public final static int CMD_DELEXTRAUSER	=29;	//退出额外计划
	public final static int CMD_GETEXTRARECORD=30;	//获取额外明细
	
	public final static int CMD_GETEXTRAEXCH  =31;	//获取额外订单
	public final static int CMD_SENDEXTRADATA	=32;	//订单提交数据
	
	/**
	 * RecvThread sends this code instead of CMD_USERLOGIN after a connect whenever the stored
	 * account or password is empty, which is the state that register sets up.
	 */
	public final static int CMD_USERREGISTER	=33;	//用户注册
	
	public final static int CMD_QUERYLEVEL	=34;  //查询角色，是否达到成为VIP的条件
	public final static int CMD_QUERYCASH		=35;  //查询是否达到提现金额
	
	public final static int CMD_SETEXTRAUSER	=36;	//设置额外补助
	
	//微信刷兑
	public final static int CMD_GETWIXIINFO	=37;	//获取用户信息
	public final static int CMD_GETWIXIUSER	=38;	//获取微信帐户
	public final static int CMD_ADDWIXIUSER	=39;	//增加微信帐户
	public final static int CMD_DELWIXIUSER	=40;	//删除微信帐户
	
	public final static int CMD_GETWIXIEXCH	=41;	//列刷兑户记录
	public final static int CMD_GETWIXILIST	=42;	//当前业务数量
	public final static int CMD_UPDATEWIXI	=43;	//更新微信任务
	public final static int CMD_DELETEWIXI	=44;	//删除微信任务
	
	public final static int CMD_SAVEVOTE		=45;	//保存竞选信息
	public final static int CMD_EDITVOTE		=46;	//更新竞选信息
	public final static int CMD_DELEVOTE		=47;	//删除竞选信息
	public final static int CMD_SAVESCREEN	=48;	//保存虚拟投票
	public final static int CMD_EDITSCREEN	=49;	//编辑虚拟投票
	public final static int CMD_DELESCREEN	=50;	//删除虚拟投票
	public final static int CMD_GETVOTELIST	=51;	//获取竞选列表
	public final static int CMD_GETVTBACKLIST=52;	//黑色竞选列表
	public final static int CMD_BLACKWIXI		=53;	//加入微信黑名单
	public final static int CMD_BLACKVOTE		=54;	//加入竞选黑名单
	public final static int CMD_SUCCVOTE		=55;	//确认竞选收益
	public final static int CMD_APPLYVOTE		=56;	//投票申请

	public final static int CMD_USERPHONE		=57;	//同步手机号
	public final static int CMD_WEIXINCASH	=58;	//用户提现申请
	/**
	 * SendThread queues this request by itself every ten minutes once bLogin is set, so replies
	 * can arrive without the caller asking for them.
	 */
	public final static int CMD_SYSMESSAGE	=59;	//系统提醒
	
	/**
	 * Sent as ver in every request. onGetTaskList compares it with the ver taken from the login
	 * reply, and a larger server value raises a single update notice.
	 */
	public final static int INT_AD_VERSON	=42;	//系统当前版本	
	
	/**
	 * Raw received text that has not yet been split into lines. RecvThread appends to it and
	 * AnalyThread removes from it, each while holding this object's monitor, so no partial append
	 * is ever scanned.
	 */
	private StringBuilder recvBuff	= new StringBuilder(1024*5);
	/**
	 * Outgoing text queued by appendCommand and written by SendThread. Its monitor also guards
	 * mapCmdInfo, so a request's queued text and its pending entry always appear together.
	 */
	private StringBuilder sendBuff 	= new StringBuilder(1024*5);
	
	/**
	 * Requests that are waiting for a reply, keyed by seq. This is a plain HashMap, so every
	 * access to it is made inside synchronized(sendBuff).
	 */
	private Map<Integer, SockCmdInfo> mapCmdInfo = new HashMap<Integer, SockCmdInfo>();
	/**
	 * Task cache keyed by taskid. onGetTaskList replaces it whole, and onUpdateTask and
	 * onDeleteTask patch it. A ConcurrentHashMap lets getTaskView iterate while AnalyThread
	 * writes, without a ConcurrentModificationException.
	 */
	private Map<Integer, JSONObject> mapTaskView = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * Cache of wixi tasks keyed by taskid, with the same replace-and-patch rules as mapTaskView
	 * but driven by onGetWixiList, onUpdateWixi and onDeleteWixi.
	 */
	private Map<Integer, JSONObject> mapWeixinView = new ConcurrentHashMap<Integer, JSONObject>();
	/**
	 * Accounts keyed by their wixiacco string. onGetWixiUser replaces the whole map, and
	 * onAddWixiUser and onDelWixiUser change single entries.
	 */
	private Map<String, JSONObject> mapWeixinAcco = new ConcurrentHashMap<String, JSONObject>();
	
	/**
	 * Reset on every write by SendThread and on a successful login. A heartbeat is queued only
	 * after 20 seconds without any outgoing traffic.
	 */
	private long lBeat = System.currentTimeMillis();	//最后心跳时间
	/**
	 * Fixed for the lifetime of the instance and sent as rnd in every login, so reconnects on the
	 * same instance carry the same value.
	 */
	private long lRandom = System.currentTimeMillis()/1000;	//创建时间(秒)

	/**
	 * Server address set by userLogin. RecvThread reads these fields again on every connect
	 * attempt, so a later userLogin call on a running thread changes the target.
	 */
	private String strServerIp 	= "";
	private int	nServerPort	= 0;
	/**
	 * If either of these fields is empty, RecvThread sends userRegister instead of sendLogin after
	 * each connect.
	 */
	private String strAccount 	= "";
	private String strPassword	= "";
	private String strDownUrl	= "";
	
	/**
	 * Registration fields stored by register and sent by userRegister on the next successful
	 * connect.
	 */
	private String strRegAcco= "";
	private String strRegPswd= "";
	private String strRegNick= "";
	private String strRegMobile= "";
	private String strBossAcco= "";
	/**
	 * Placed first in the inf device string that sendLogin builds.
	 */
	private String strAndroid = "";
	
	/**
	 * The latest user object. It is replaced on a successful login and whenever a user-info reply
	 * carries rst 1. It stays null until then.
	 */
	private JSONObject jsnUser=null;
	
	/**
	 * Taken from the optional wxn object of a login reply or from the val of onGetWixiInfo,
	 * whichever arrives last.
	 */
	private JSONObject jsnWixi=null;
	/**
	 * The array given to userLogin, sent unchanged as usr in every login request.
	 */
	private JSONArray jsnUserAcco=null;
	/**
	 * Stays 0 until the first successful login and is sent as uid in every request, so requests
	 * queued before login carry 0.
	 */
	private int nUserId			=0;
	/**
	 * These keep their previous values when a login reply omits webperm, cshperm or votemax.
	 * nVoteMax starts at 8 until a reply supplies votemax.
	 */
	private int nWebPerm		=0;
	private int nCshPerm		=0;
	private int nVoteMax		=8;
	/**
	 * Server version read from every login reply. It is compared with INT_AD_VERSON in
	 * onGetTaskList.
	 */
	private int	nNewVer=0;
	/**
	 * Ends the loops of all three threads. userLogout sets it, and so does RecvThread after its
	 * third failed connect without a prior login; userLogin clears it.
	 */
	private volatile boolean bExit=false;				//结束退出
	/**
	 * True only between a successful connect and a receive error or logout. Every request builder
	 * returns 0 without queuing anything while it is false.
	 */
	private volatile boolean bConn=false;				//连接成功
	/**
	 * Set by the first successful login. It makes failed reconnects wait 10 seconds without limit,
	 * and it stops later successful logins from posting a second notice.
	 */
	private volatile boolean bAuto=false;				//自动登录
	/**
	 * Gates the periodic heartbeat and system-message requests in SendThread. It is cleared by a
	 * failed login, by logout and when connecting is given up.
	 */
	private volatile boolean bLogin=false;				//已经登录
	/**
	 * Makes sure the update notice in onGetTaskList is posted at most once per instance.
	 */
	private volatile boolean bUpdate=false;
	
	/**
	 * Replaced by RecvThread on every connect attempt. SendThread keeps its own copy of the
	 * reference for the length of a write session.
	 */
	private Socket client = null;
	/**
	 * Receives every notification: connection state, login results, list results and the update
	 * notice.
	 */
	private Handler hndServer = null;
	
	/**
	 * The three workers are created and started together by userLogin, and only when no RecvThread
	 * is alive.
	 */
	private RecvThread thRecv=null;
	private SendThread thSend=null;
	private AnalyThread thAnaly=null;
	
	
	/**
	 * Returns the live cached object, not a copy. It is null before the first successful login.
	 */
	public JSONObject getUser()
	{
		return jsnUser;
	}
	public JSONObject getWixi()
	{
		return jsnWixi;
	}
	public String getDownUrl()
	{
		return strDownUrl;
	}
	public int getWebPerm()
	{
		return nWebPerm;
	}
	public int getCshPerm()
	{
		return nCshPerm;
	}
	public int getVoteMax()
	{
		return nVoteMax;
	}
	/**
	 * Builds a new array on every call. Entries follow the map's iteration order, which is
	 * unspecified and need not match the order the server sent.
	 */
	public JSONArray getTaskView()
	{
		JSONArray jsnVal = new JSONArray();
		for(Map.Entry<Integer, JSONObject> jsnEntry : mapTaskView.entrySet())
		{
			jsnVal.put(jsnEntry.getValue());
		}			
		return jsnVal;
	}	
	/**
	 * Returns an empty object instead of null for an unknown id. For example, getTaskDetail(5)
	 * with no task 5 cached gives {}.
	 */
	public JSONObject getTaskDetail(int nTaskId)
	{
		JSONObject jsnVal = new JSONObject();
		if(mapTaskView.containsKey(nTaskId))
		{
			jsnVal = mapTaskView.get(nTaskId);
		}						
		return jsnVal;
	}
	/**
	 * Snapshot of the wixi task cache in the map's unspecified order. A new array is built on each
	 * call.
	 */
	public JSONArray getWeixinView()
	{
		JSONArray jsnVal = new JSONArray();
		for(Map.Entry<Integer, JSONObject> jsnEntry : mapWeixinView.entrySet())
		{
			jsnVal.put(jsnEntry.getValue());
		}			
		return jsnVal;
	}
	/**
	 * Like getTaskDetail: an id that is not cached yields an empty object.
	 */
	public JSONObject getWeixinDetail(int nTaskId)
	{
		JSONObject jsnVal = new JSONObject();
		if(mapWeixinView.containsKey(nTaskId))
		{
			jsnVal = mapWeixinView.get(nTaskId);
		}						
		return jsnVal;
	}
	/**
	 * Lists the cached accounts in the map's iteration order. Keys are not included, but each
	 * value holds its own wixiacco field.
	 */
	public JSONArray getWeixinUser()
	{
		JSONArray jsnVal = new JSONArray();
		for(Map.Entry<String, JSONObject> jsnEntry : mapWeixinAcco.entrySet())
		{
			jsnVal.put(jsnEntry.getValue());
		}			
		return jsnVal;
	}
	
	/**
	 * Digests the UTF-8 bytes of the text with MD5 and renders each of the 16 bytes as two hex
	 * digits. The result is 32 upper-case characters. Login and password changes send this form,
	 * never the plain text.
	 */
	private String getMD5Str(String str)
	{
		MessageDigest messageDigest = null;
		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		}
		catch(NoSuchAlgorithmException e)
		{
			System.out.println("NoSuchAlgorithmException caught!");
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for(int i=0; i< byteArray.length; i++)
		{
			// toHexString drops leading zeros, so a byte such as 0x0A would give "a". The padding
			// restores "0a", which keeps every byte at two characters.
			if(Integer.toHexString(0XFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.toString().toUpperCase();
	}

	/**
	 * Owns the socket. Each pass closes any old socket, connects, reports the outcome, then either
	 * reads until the socket closes or waits before the next attempt.
	 */
	private class RecvThread extends Thread							//接收处理线程
	{
		/**
		 * Start time of the current retry wait. It is compared against 10000 ms or 3000 ms in the
		 * sleep loops below.
		 */
		private long lTimeout=0;

		public void run()
		{
			// Counts consecutive failed connects. It is incremented at the top of every pass and
			// reset to 0 on success, so it reads 1 on the first failure after a good connection.
			int nErro =0;
			while(!bExit)
			{
				nErro++;
				try
				{
					// Clearing bConn before closing ends SendThread's inner loop and makes the
					// request builders refuse while the new connection is made.
					bConn=false;
					if(client!=null&&!client.isClosed())
						client.close();
					
					Log.e(TAG, "连接sock("+strServerIp+":"+nServerPort+")！");
					SocketAddress sockAddr = new InetSocketAddress(strServerIp, nServerPort);
					client = new Socket();
					// Waits at most 2000 ms for the connection. A timeout or refusal throws and
					// lands in the catch below with bConn still false.
					client.connect(sockAddr, 2000);
					
					nErro=0;
					bConn=true;
				}
				catch(Exception e)
				{
					bConn = false;
					Log.e(TAG, "连接sock出现例外！");
					e.printStackTrace();
				}
				
				//通知连接状态
	            Message hndMsg = Message.obtain();
	            // Posted after every attempt, successful or not. arg1 is 1 when connected and arg2
	            // is 1 when a login has already succeeded, so the receiver can tell a first
	            // connect from a reconnect.
	            hndMsg.what = 10008;
	            hndMsg.arg1 = bConn?1:0;
	            hndMsg.arg2 = bAuto?1:0;
	            hndServer.sendMessage(hndMsg);
	            
	            if(bConn)
	            {
					try
					{
						
						// Only queues the request; SendThread writes it once it sees bConn.
						// Because this runs after every connect, each reconnect logs in again with
						// the stored credentials.
						if(strAccount.length() > 0 && strPassword.length() > 0)
							sendLogin();
						else
							userRegister();
						
						Log.e(TAG, "登录，接收数据！");
						char[] szReadBuff = new char[1024];
						// Replies are decoded as GBK, the same charset SendThread uses to encode
						// requests.
						BufferedReader inReader = new BufferedReader(new InputStreamReader(client.getInputStream(), "GBK")); 
						while(!bExit&&!client.isClosed())
						{
							// Blocks until some data arrives or the stream ends. A chunk may end
							// in the middle of a line, and AnalyThread waits for the CRLF.
							int nReadLen = inReader.read(szReadBuff, 0, szReadBuff.length);
							
							Log.e(TAG, "Recv Len:"+nReadLen);
							
							switch(nReadLen)
							{
							case 0:
								Log.e(TAG, "没有数据,继续接收...");
								break;
							// -1 means the peer closed the stream. Closing the socket ends the
							// inner loop through isClosed, and the outer loop reconnects at once.
							case -1:
								Log.e(TAG, "接收出错,停止接收...");
								client.close();
								break;
							default:
								// The append happens under recvBuff's lock so AnalyThread's
								// indexOf and replace never see a chunk half-written.
								synchronized(recvBuff)
								{
									recvBuff.append(szReadBuff, 0, nReadLen);									
								}
								break;
							}
						}
					}
					catch (Exception e)
					{
						// A read error leaves bConn false. Because this branch skips the wait
						// below, the outer loop reconnects immediately.
						bConn=false;
						Log.e(TAG, "sock接收出现例外！"+e.getMessage());
						e.printStackTrace();
					}
		        }
	            else
	            {
		        	try
					{
	            		// Worked example: before any login, nErro is 1 and then 2 on the first two
	            		// failures, each followed by a 3-second wait, and the third failure gives
	            		// up. After a login, every failure waits 10 seconds with no limit.
	            		if(bAuto)
	            		{
	            			//已登录过，10秒后重连
	            			lTimeout=System.currentTimeMillis();
		        			// Sleeping in 500 ms steps lets a bExit set by userLogout end the wait
		        			// within half a second.
		        			while(!bExit&&(lTimeout+10000)>System.currentTimeMillis())
		        	            Thread.sleep(500);
	            		}
	            		else if(nErro<3)
	            		{
	            			lTimeout=System.currentTimeMillis();
		        			while(!bExit&&(lTimeout+3000)>System.currentTimeMillis())
		        	            Thread.sleep(500);
	            		}
	            		else
	            		{
	            			//连续失败3次，放弃连接
	            			bExit=true;
	            			bAuto=false;
	            			bLogin=false;
	        				if(client!=null&&!client.isClosed())
	        					client.close();
	            		}
					}
					catch (Exception e)
					{
						Log.e(TAG, "重连sock出现例外！"+e.getMessage());
						e.printStackTrace();
					}
	            }
			}
		}
	}
	
	/**
	 * Writes queued text to the current socket. While logged in, it also queues heartbeats after
	 * 20 seconds without traffic and a system-message request every ten minutes.
	 */
	private class SendThread extends Thread
	{
		/**
		 * Stays true for a pass that wrote nothing, which makes the thread sleep 200 ms. After a
		 * write, the thread loops at once to pick up any text queued meanwhile.
		 */
		private boolean bSleep=false;
		/**
		 * Starts 500000 ms in the past against a 600000 ms interval. The first system-message
		 * request therefore goes out about 100 seconds after the thread starts, once logged in.
		 */
		private long lMesg=System.currentTimeMillis() - 500000;//系统消息
		public void run()
		{
			while(!bExit)
			{
				if(bConn)
				{
					try
					{
						// Keeps its own reference so one writer is tied to one socket. When that
						// socket closes or bConn drops, the inner loop ends and the next pass
						// builds a writer for whatever socket RecvThread has opened.
						Socket sockSend = client;
						// Encodes with GBK to match the reader. The whole buffer is written as one
						// print followed by flush.
						PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(sockSend.getOutputStream(), "GBK"), true);
						while(!bExit&&bConn&&!sockSend.isClosed())
						{
							bSleep=true;
							synchronized(sendBuff)
							{
								// The write and the clear happen under the same lock, so
								// appendCommand cannot add text between them and have it
								// discarded.
								if(sendBuff.length()>0)
								{
									bSleep=false;
									// Any write counts as activity, so a busy connection never
									// needs a separate heartbeat.
									lBeat=System.currentTimeMillis();
									outWriter.print(sendBuff.toString());
									outWriter.flush();
									
									Log.e(TAG, "Send Len:"+sendBuff.length());
									sendBuff.setLength(0);
								}
							}
							// Worked example: with the last write at t=0 and no traffic, a
							// heartbeat is queued once t passes 20000 ms. It is written on the
							// next pass, which resets lBeat again.
							if(bLogin&&(lBeat+20000)<System.currentTimeMillis())
							{
								lBeat=System.currentTimeMillis();
								// Called after the lock is released. sendBeat takes the sendBuff
								// lock itself through appendCommand.
								sendBeat();
							}
							
							// 10 * 60 * 1000 is 600000 ms between system-message requests.
							if(bLogin&&(lMesg+(10 * 60 * 1000))<System.currentTimeMillis())
							{
								lMesg=System.currentTimeMillis();
								sysMessage();
							}
							
							if(bSleep)
								Thread.sleep(200);
						}
					}
					catch (Exception e)
					{
						// After a write error, the outer loop runs again and, if bConn is still
						// true, builds a new writer from the current client.
						Log.e(TAG, "sock发送出现例外！"+e.getMessage());
						e.printStackTrace();
					}
				}
				else
				{
					try
					{
						Thread.sleep(200);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Takes recvBuff one CRLF-terminated line at a time and dispatches each reply. When no full
	 * line is waiting, it checks for requests that have waited too long.
	 */
	private class AnalyThread extends Thread
	{
		/**
		 * Shared by the reply path and the timeout path. It is set back to null after each use so
		 * the same command is not dispatched twice.
		 */
		JSONObject jsnCmd = null;
		/**
		 * Holds the one line currently being parsed. It is cleared after every attempt, whether or
		 * not parsing succeeded.
		 */
		StringBuilder tempBuff = new StringBuilder(1024*5);
		
		public void run()
		{
			while(!bExit)
			{
				try
				{
					int nIndex = -1;
					synchronized(recvBuff)
					{
						// Worked example: with recvBuff holding "{a}\r\n{b", the line "{a}" is
						// taken and recvBuff keeps "{b" until its CRLF arrives.
						nIndex = recvBuff.indexOf("\r\n");
						if(nIndex >= 0)
						{
							tempBuff.append(recvBuff.substring(0,nIndex));
							// nIndex+2 also removes the two CRLF characters, so the next search
							// starts at the following line.
							recvBuff.replace(0, nIndex+2, "");
						}
					}
					if(tempBuff.length()>0)
					{
						try
						{
							Log.e(TAG, "Analy Len:"+tempBuff.length());
							
							// A line that is not valid JSON throws here. It is logged and dropped,
							// and any pending entry for it stays until it times out.
							jsnCmd = new JSONObject(tempBuff.toString());
							
							// The handler runs before the pending entry is removed. A reply whose
							// seq matches nothing pending is still dispatched normally.
							AnalyCommand(jsnCmd);
							
							synchronized(sendBuff)
							{
								// Removing the entry by the reply's seq stops the timeout scan
								// from replaying a request that has been answered.
								mapCmdInfo.remove(jsnCmd.getInt("seq"));
							}
							jsnCmd = null;
						}
						catch(Exception e)
						{
							Log.e(TAG, "数据例外:"+tempBuff.toString());
							e.printStackTrace();
						}
						// Cleared on both success and failure, so a bad line is never parsed
						// twice.
						tempBuff.setLength(0);
					}
					else
					{
						try
						{
							//30秒未应答的命令按超时(rst=987654321)处理
							synchronized(sendBuff)
							{
								// Only the first expired entry is taken on each idle pass.
								// Breaking right after remove also avoids continuing an iteration
								// over a HashMap that has just been modified.
								for(Map.Entry<Integer, SockCmdInfo> cmdEntry:mapCmdInfo.entrySet())
								{
									// Worked example: a request queued at t=1000 expires once the
									// clock passes 31000.
									if((cmdEntry.getValue().lTime + 30000)<System.currentTimeMillis())
									{
										jsnCmd = cmdEntry.getValue().jsnCmd;
										mapCmdInfo.remove(cmdEntry.getKey());
										break;
									}
								}
							}
							
							if(jsnCmd != null)
							{
								Log.e(TAG, "Analy timeout Len:"+jsnCmd.toString().length());
								
								// This changes the stored request object itself: its rst 0 becomes
								// the timeout value. Handlers therefore receive the request's own
								// val, and those that do not check for 987654321 forward that val.
								jsnCmd.put("rst", 987654321);
								// A request carries every envelope field, including rst, so a
								// replayed request passes each handler's has("rst") check.
								AnalyCommand(jsnCmd);
								jsnCmd = null;
							}
						}
						catch(Exception e)
						{
							Log.e(TAG, "超时数据例外:"+tempBuff.toString());
							e.printStackTrace();
						}
						
			            // Sleeps only when no full line was ready, so a backlog of replies drains
			            // without delay.
			            Thread.sleep(200);
					}
				}
				catch(Exception e)
				{
					Log.e(TAG, "分析出现例外！"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Routes a reply or a replayed request by its cmd value. Codes defined above without a case
	 * here, 26 to 32 and 36, fall to default and are only logged.
	 */
	private void AnalyCommand(JSONObject jsnCmd)
	{
		try
		{
			switch(jsnCmd.getInt("cmd"))
			{
				case CMD_USERBEAT:
					onSendBeat(jsnCmd);
					break;
				case CMD_USERLOGIN:
					onSendLogin(jsnCmd);
					break;
				case CMD_USERINFO:
					onUpdateUserInfo(jsnCmd);
					break;
				case CMD_GETTASKLIST:
					onGetTaskList(jsnCmd);
					break;
				case CMD_UPDATETASK:
					onUpdateTask(jsnCmd);
					break;
				case CMD_DELETETASK:
					onDeleteTask(jsnCmd);
					break;
				case CMD_SAVECOMM:
					onSaveComm(jsnCmd);
					break;
				case CMD_EDITCOMM:
					onEditComm(jsnCmd);
					break;
				case CMD_GETCOMM:
					onGetComm(jsnCmd);
					break;
				case CMD_GETEXCHANGE:
					onGetExchange(jsnCmd);
					break;
				case CMD_GETCOMMLIST:
					onGetCommList(jsnCmd);
					break;
				case CMD_DELECOMM:
					onDeleComm(jsnCmd);
					break;
				case CMD_GETUSERINFO:
					onGetUserInfo(jsnCmd);
					break;
				case CMD_UPDATEPSWD:
					onUpdatePswd(jsnCmd);
					break;
				case CMD_GETPENALTY:
					onGetPenalty(jsnCmd);
					break;
				case CMD_BLACKTASK:
					onBlackTask(jsnCmd);
					break;
				case CMD_BLACKCOMM:
					onBlackComm(jsnCmd);
					break;
				case CMD_SUCCCOMM:
					onSuccComm(jsnCmd);
					break;
				case CMD_GETEXCHTIME:
					onGetExchTime(jsnCmd);
					break;
				case CMD_REPORTINFO:
					onReportInfo(jsnCmd);
					break;
				case CMD_GETBACKLIST:
					onGetBackList(jsnCmd);
					break;
				case CMD_GETBOSSINFO:
					onGetBossInfo(jsnCmd);
					break;
				case CMD_GETBOSSUSER:
					onGetBossUser(jsnCmd);
					break;
				case CMD_GETBOSSREBATE:
					onGetBossRebate(jsnCmd);
					break;
				case CMD_GETBOSSEXCH:
					onGetBossExch(jsnCmd);
					break;
				case CMD_USERREGISTER:
					onUserRegister(jsnCmd);
					break;
				case CMD_QUERYLEVEL:
					onQueryLevel(jsnCmd);
					break;
				case CMD_QUERYCASH:
					onQueryCash(jsnCmd);
					break;
				case CMD_GETWIXIINFO:
					onGetWixiInfo(jsnCmd);
					break;
				case CMD_GETWIXIUSER:
					onGetWixiUser(jsnCmd);
					break;
				case CMD_ADDWIXIUSER:
					onAddWixiUser(jsnCmd);
					break;
				case CMD_DELWIXIUSER:
					onDelWixiUser(jsnCmd);
					break;
				case CMD_GETWIXIEXCH:
					onGetWixiExch(jsnCmd);
					break;
				case CMD_GETWIXILIST:
					onGetWixiList(jsnCmd);
					break;
				case CMD_UPDATEWIXI:
					onUpdateWixi(jsnCmd);
					break;
				case CMD_DELETEWIXI:
					onDeleteWixi(jsnCmd);
					break;
				case CMD_SAVEVOTE:
					onSaveVote(jsnCmd);
					break;
				case CMD_EDITVOTE:
					onEditVote(jsnCmd);
					break;
				case CMD_DELEVOTE:
					onDeleVote(jsnCmd);
					break;
				case CMD_SAVESCREEN:
					onSaveScreen(jsnCmd);
					break;
				case CMD_EDITSCREEN:
					onEditScreen(jsnCmd);
					break;
				case CMD_DELESCREEN:
					onDeleScreen(jsnCmd);
					break;
				case CMD_GETVOTELIST:
					onGetVoteList(jsnCmd);
					break;
				case CMD_GETVTBACKLIST:
					onGetVtBackList(jsnCmd);
					break;
				case CMD_BLACKWIXI:
					onBlackWixi(jsnCmd);
					break;
				case CMD_BLACKVOTE:
					onBlackVote(jsnCmd);
					break;
				case CMD_SUCCVOTE:
					onSuccVote(jsnCmd);
					break;
				case CMD_APPLYVOTE:
					onApplyVote(jsnCmd);
					break;
				case CMD_USERPHONE:
					onUserPhone(jsnCmd);
					break;
				case CMD_WEIXINCASH:
					onWeixinCash(jsnCmd);
					break;
				case CMD_SYSMESSAGE:
					onSysMessage(jsnCmd);
					break;
				default:
					Log.e(TAG, "数据有误:"+jsnCmd.toString());
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


    /**
     * Heartbeat replies and heartbeat timeouts have no effect beyond AnalyThread removing their
     * pending entry.
     */
    private void onSendBeat(JSONObject jsnCmd)
    {}

    /**
     * Applies a login result. On rst 1 it caches the user and permissions, marks the session as
     * logged in and queues the task, wixi list and wixi account requests.
     */
    private void onSendLogin(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
        		// Captured before a success sets bAuto, so the notice rule below can tell a first
        		// login from a reconnect.
        		boolean bOldAuto = bAuto;
        		
        		JSONObject jsnVal = jsnCmd.getJSONObject("val");
        		
        		// url and wxn are optional and keep their earlier values when they are absent.
        		if(jsnCmd.has("url"))
        			strDownUrl = jsnCmd.getString("url");
        		
        		if(jsnCmd.has("wxn"))
        			jsnWixi = jsnCmd.getJSONObject("wxn");
        		
        		// On a timeout the replayed request carries ver INT_AD_VERSON, so nNewVer becomes
        		// that value and the branch below clears bLogin.
        		nNewVer=jsnCmd.getInt("ver");
        		
        		// Only rst 1 counts as success. Any other value, including the timeout value,
        		// clears bLogin and stops heartbeats.
        		if(1==jsnCmd.getInt("rst"))
        		{
            		nUserId=jsnVal.getInt("userid");
            		if(jsnVal.has("webperm"))
            			nWebPerm=jsnVal.getInt("webperm");
            		if(jsnVal.has("cshperm"))
            			nCshPerm=jsnVal.getInt("cshperm");
            		if(jsnVal.has("votemax"))
            			nVoteMax=jsnVal.getInt("votemax");
            		
            		jsnUser = jsnVal;
            		// Resetting lBeat puts the first heartbeat 20 seconds after login rather than
            		// straight away.
            		lBeat=System.currentTimeMillis();
            		bLogin = true;
            		bAuto = true;
                    
            		//登录成功通知
            		Message hndMsg = Message.obtain();
            		// The success is posted under the CMD_GETUSERINFO code, with the user object
            		// as text.
            		hndMsg.what = CMD_GETUSERINFO;
            		hndMsg.arg1 = jsnCmd.getInt("rst");
            		hndMsg.obj = jsnVal.toString();
            		hndServer.sendMessage(hndMsg);
            		
            		// These three requests are queued on every successful login, including
            		// automatic reconnects, so the caches are refreshed after each reconnect.
            		getTaskList();//登录自动取任务列表
            		getWixiList();
            		getWixiUser(true);
        		}
        		else
        		{
            		bLogin = false;
        		}
        		
        		// Worked example: a first login with rst 1 posts both messages; a reconnect with
        		// rst 1 posts only the one above; a reconnect with rst 2 posts this one; a timeout
        		// on a reconnect posts nothing.
        		if(!bOldAuto||(1!=jsnCmd.getInt("rst")&&987654321!=jsnCmd.getInt("rst")))//首次登录或登录失败时才通知，自动重连成功或超时不通知
        		{
            		Message hndMsg = Message.obtain();
            		hndMsg.what = jsnCmd.getInt("cmd");
            		hndMsg.arg1 = jsnCmd.getInt("rst");
            		hndMsg.obj = jsnVal.toString();
            		hndServer.sendMessage(hndMsg);
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    
    /**
     * Forwards every result, but replaces the cached user only when rst is 1.
     */
    private void onUpdateUserInfo(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                if(1==jsnCmd.getInt("rst"))
                {
                	jsnUser = jsnVal;
                }
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Replaces the whole task cache from the reply array. A timeout leaves the cache and the
     * caller untouched.
     */
    private void onGetTaskList(JSONObject jsnCmd) 
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			if(987654321!=jsnCmd.getInt("rst"))
    			{
    				// The cache is cleared before the array is read, so tasks missing from the new
    				// list disappear from getTaskView.
    				mapTaskView.clear();
    				JSONArray jsnVal = jsnCmd.getJSONArray("val");
        			for (int i = 0; i < jsnVal.length(); i++)
        			{
        				JSONObject jsnTask = jsnVal.getJSONObject(i);
        				// A taskid that appears twice keeps the later entry.
        				mapTaskView.put(jsnTask.getInt("taskid"), jsnTask);
        			}
        			
    				Message hndMsg = Message.obtain();
    				hndMsg.what = jsnCmd.getInt("cmd");
    				hndMsg.arg1 = jsnCmd.getInt("rst");
    				hndMsg.obj = jsnVal.toString();
    				hndServer.sendMessage(hndMsg);
    			}
    		}
    		
    		//有新版本时通知更新
    		if(!bUpdate&&nNewVer>INT_AD_VERSON)
    		{
    			bUpdate=true;
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = 10014;
        		hndMsg.arg1 = nNewVer;
        		hndMsg.obj = "";
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Applies one task change. A size of zero or less removes the task, and any other size inserts
     * or replaces it.
     */
    private void onUpdateTask(JSONObject jsnCmd) 
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			if(987654321!=jsnCmd.getInt("rst"))
    			{
    				JSONObject jsnVal = jsnCmd.getJSONObject("val");
    				
    				// Checked before the change so that arg2 can report whether the task is new.
    				Boolean bHave = mapTaskView.containsKey(jsnVal.getInt("taskid"));
    				
        			if(jsnVal.getInt("size")<=0)
        				mapTaskView.remove(jsnVal.getInt("taskid"));
        			else
        				mapTaskView.put(jsnVal.getInt("taskid"), jsnVal);
        			
    				Message hndMsg = Message.obtain();
    				hndMsg.what = jsnCmd.getInt("cmd");
    				hndMsg.arg1 = jsnCmd.getInt("rst");
    				// Worked example: taskid 7 not cached and size 3 means the task is added and
    				// arg2 is 1. A cached taskid gives arg2 0 whether it was replaced or removed.
    				hndMsg.arg2 = bHave?0:1;
    				hndMsg.obj = jsnVal.toString();
    				hndServer.sendMessage(hndMsg);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Removes the task named in val from the cache and forwards val. Timeouts are skipped so a
     * delete that went unanswered keeps the cached task.
     */
    private void onDeleteTask(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			if(987654321!=jsnCmd.getInt("rst"))
    			{
    				JSONObject jsnVal = jsnCmd.getJSONObject("val");
    				
    				mapTaskView.remove(jsnVal.getInt("taskid"));
        			
    				Message hndMsg = Message.obtain();
    				hndMsg.what = jsnCmd.getInt("cmd");
    				hndMsg.arg1 = jsnCmd.getInt("rst");
    				hndMsg.obj = jsnVal.toString();
    				hndServer.sendMessage(hndMsg);
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forwards the val object as text, with rst in arg1. A timeout forwards the request's own val
     * with arg1 987654321.
     */
    private void onSaveComm(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Same forwarding as onSaveComm. Nothing is cached, so the caller gets its result only through
     * the Message.
     */
    private void onEditComm(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array. It ignores timeouts, unlike the list handlers that follow.
     */
    private void onGetComm(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			if(987654321!=jsnCmd.getInt("rst"))
        		{
        			JSONArray jsnVal = jsnCmd.getJSONArray("val");
        			
            		Message hndMsg = Message.obtain();
            		hndMsg.what = jsnCmd.getInt("cmd");
            		hndMsg.arg1 = jsnCmd.getInt("rst");
            		hndMsg.obj = jsnVal.toString();
            		hndServer.sendMessage(hndMsg);
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * val must be a JSON array, or getJSONArray throws and no Message is posted. A replayed
     * request built with an object val follows that path.
     */
    private void onGetExchange(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the commission list array with rst in arg1. Nothing is cached locally.
     */
    private void onGetCommList(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local cache holds commission entries, so nothing else changes.
     */
    private void onDeleComm(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Behaves like onUpdateUserInfo: every result is forwarded, and the cached user changes only
     * on rst 1.
     */
    private void onGetUserInfo(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                if(1==jsnCmd.getInt("rst"))
                {
                	jsnUser = jsnVal;
                }                
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Forwards the result object. The stored login password is not touched here.
     */
    private void onUpdatePswd(JSONObject jsnCmd) 
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Expects an array val and forwards it as text. An object val throws and posts nothing.
     */
    private void onGetPenalty(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Forwards the val object with rst. It does not remove the task from mapTaskView; any removal
     * comes through other replies.
     */
    private void onBlackTask(JSONObject jsnCmd) 
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Same forwarding as onBlackTask, for commission entries.
     */
    private void onBlackComm(JSONObject jsnCmd) 
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Logs the val object before forwarding it, the only handler that does so.
     */
    private void onSuccComm(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			Log.e(TAG, jsnVal.toString());
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Replies to getExchTime are ignored, so callers of getExchTime receive no Message.
     */
    private void onGetExchTime(JSONObject jsnCmd) 
    {}

    /**
     * Replies to reportInfo are ignored, so that request has no visible result.
     */
    private void onReportInfo(JSONObject jsnCmd) 
    {}

    /**
     * Forwards the array val. An object val, including a timed-out request's val, throws and posts
     * nothing.
     */
    private void onGetBackList(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");

        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onGetBossInfo(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array with rst in arg1. Nothing is cached.
     */
    private void onGetBossUser(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array. Its request takes the caller's object as val, so the rst and array
     * shape come only from a real reply.
     */
    private void onGetBossRebate(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array with rst in arg1.
     */
    private void onGetBossExch(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forwards the registration result. No state changes here, so a later login still needs a
     * fresh userLogin with real credentials.
     */
    private void onUserRegister(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onQueryLevel(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onQueryCash(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Overwrites jsnWixi with val whatever the rst value, then posts the same object as text.
     */
    private void onGetWixiInfo(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			jsnWixi = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnWixi.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Replaces the whole account cache from the reply array. An account key that appears twice
     * keeps the later entry.
     */
    private void onGetWixiUser(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
        		JSONArray jsnVal = jsnCmd.getJSONArray("val");
        		mapWeixinAcco.clear();
        		for (int i = 0; i < jsnVal.length(); i++)
        		{
        			JSONObject jsnAcco = jsnVal.getJSONObject(i);
           			mapWeixinAcco.put(jsnAcco.getString("wixiacco"), jsnAcco);
        		}    			
        		
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);        		
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Caches the returned account under its wixiacco, replacing any entry with the same key, then
     * forwards it.
     */
    private void onAddWixiUser(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			mapWeixinAcco.put(jsnVal.getString("wixiacco"), jsnVal);
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Removes the account named by wixiacco if it is cached. A missing key only skips the removal;
     * the Message is still posted.
     */
    private void onDelWixiUser(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
				if(mapWeixinAcco.containsKey(jsnVal.getString("wixiacco")))
				{
					mapWeixinAcco.remove(jsnVal.getString("wixiacco"));
				}
				
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);        		
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array with rst in arg1.
     */
    private void onGetWixiExch(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
        		JSONArray jsnVal = jsnCmd.getJSONArray("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Clears the wixi task cache, then refills it from the reply array keyed by taskid.
     */
    private void onGetWixiList(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			mapWeixinView.clear();
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			for (int i = 0; i < jsnVal.length(); i++)
    			{
    				JSONObject jsnTask = jsnVal.getJSONObject(i);
    				mapWeixinView.put(jsnTask.getInt("taskid"), jsnTask);
    			}    			
        		
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);        		
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Applies one wixi task change with the same size rule and arg2 meaning as onUpdateTask: 1
     * when the taskid was not cached before.
     */
    private void onUpdateWixi(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
				Boolean bHave = mapWeixinView.containsKey(jsnVal.getInt("taskid"));
				
    			if(jsnVal.getInt("size")<=0)
    				mapWeixinView.remove(jsnVal.getInt("taskid"));
    			else
    				mapWeixinView.put(jsnVal.getInt("taskid"), jsnVal);
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.arg2 = bHave?0:1;
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Drops the wixi task named by val from the cache and forwards val.
     */
    private void onDeleteWixi(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
				mapWeixinView.remove(jsnVal.getInt("taskid"));
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forwards the val object with rst in arg1. Nothing is cached locally for this command.
     */
    private void onSaveVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local state changes.
     */
    private void onEditVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
        	{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
                
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
        	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local state changes.
     */
    private void onDeleVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
        		Message hndMsg = Message.obtain();
        		hndMsg.what = jsnCmd.getInt("cmd");
        		hndMsg.arg1 = jsnCmd.getInt("rst");
        		hndMsg.obj = jsnVal.toString();
        		hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local state changes.
     */
    private void onSaveScreen(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local state changes.
     */
    private void onEditScreen(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. No local state changes.
     */
    private void onDeleScreen(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array. An object val throws and posts nothing.
     */
    private void onGetVoteList(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val array. An object val throws and posts nothing.
     */
    private void onGetVtBackList(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object. It does not change mapWeixinView.
     */
    private void onBlackWixi(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onBlackVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onSuccVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onApplyVote(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Expects an object val in the reply even though userPhone sends an array. A replayed timeout
     * therefore throws and posts nothing.
     */
    private void onUserPhone(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    /**
     * Forwards the val object with rst in arg1.
     */
    private void onWeixinCash(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONObject jsnVal = jsnCmd.getJSONObject("val");
    			
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Forwards the val array. Because SendThread polls every ten minutes, these Messages can
     * arrive without any caller action.
     */
    private void onSysMessage(JSONObject jsnCmd)
    {
    	try
    	{
    		if(jsnCmd.has("rst"))
    		{
    			JSONArray jsnVal = jsnCmd.getJSONArray("val");
    			Message hndMsg = Message.obtain();
    			hndMsg.what = jsnCmd.getInt("cmd");
    			hndMsg.arg1 = jsnCmd.getInt("rst");
    			hndMsg.obj = jsnVal.toString();
    			hndServer.sendMessage(hndMsg);
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Registers a request as pending and queues its text followed by CRLF. The stored object is
     * the same one later changed and replayed by the timeout scan.
     */
    private void appendCommand(JSONObject jsnCmd)
    {
    	try
    	{
    		SockCmdInfo cmdInfo=new SockCmdInfo();
    		cmdInfo.jsnCmd=jsnCmd;
    		cmdInfo.lTime=System.currentTimeMillis();
    		
    		// Both steps run under one lock so the timeout scan never sees a pending entry whose
    		// text is not yet queued. A repeated seq replaces the earlier pending entry.
    		synchronized(sendBuff)
    		{
    			mapCmdInfo.put(jsnCmd.getInt("seq"), cmdInfo);
    			sendBuff.append(jsnCmd.toString());
    			sendBuff.append("\r\n");
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
     
	/**
	 * Returns 1 when accepted and 0 when the IP is empty, the port is not positive or a socket is
	 * still open. All settings are stored before any thread reads them.
	 */
	public int userLogin(Handler hnd, String strIp, int nPort, String strAcco, String strPswd, String strAndId, JSONArray jsnAcco)
	{
		int nResult=0;
		if(strIp.length()>0&&nPort>0&&(client==null||client.isClosed()))
		{
			hndServer = hnd;
			
			strServerIp	= strIp;
			nServerPort	= nPort;
			
			strAccount	= strAcco;
			strPassword	= strPswd;
			strAndroid	= strAndId;
			jsnUserAcco	= jsnAcco;
			// bExit must be cleared before the threads start, or their loops would end at once.
			// bAuto is cleared so the first failures are limited to three attempts.
			bExit=false;
			bAuto=false;
			
			// Threads are started only when no RecvThread is alive. If one is still running, it
			// picks up the new fields on its next connect.
			if(thRecv==null||!thRecv.isAlive())
			{
	    		thRecv = new RecvThread();
	    		thSend = new SendThread();
	    		thAnaly= new AnalyThread();

	    		thRecv.start();
	    		thSend.start();
	    		thAnaly.start();
			}
			
			nResult=1;
		}
			
		return nResult;
	}
	
	/**
	 * Stops everything: it signals the loops, closes the socket to end a blocking read, empties
	 * both buffers, waits, then interrupts the threads. It always returns 0 and blocks the caller
	 * for about three seconds.
	 */
	public int userLogout()
	{
		try
		{
			bExit=true;
			bAuto=false;
			bLogin=false;
			bConn=false;
			
			if(client!=null&&!client.isClosed())
				client.close();
			
			// Emptying the buffers discards queued requests and partial replies. Pending entries
			// in mapCmdInfo are not cleared here.
			sendBuff.setLength(0);
			recvBuff.setLength(0);
			
			// Three seconds covers the 500 ms and 200 ms sleep steps, so each loop has time to see
			// bExit before the interrupts.
			Thread.sleep(3000);
			
			thRecv.interrupt();
			thSend.interrupt();
			thAnaly.interrupt();
			
			thRecv=null;
			thSend=null;
			thAnaly=null;	    		
			return 0;
		} catch (Exception e) {
			Log.e(TAG, "退出线程出现例外!");
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Queues a heartbeat and returns 1, or returns 0 without queuing when not connected. Every
	 * builder below uses the same envelope: uid, cmd, ver, a seq from SockSeq.getSeq(), flg 1, cmp
	 * 0, rst 0 and val.
	 */
	public int sendBeat()
	{
		int nResult=0;
		if(bConn)
		{
	        try
	        {
	        	JSONObject jsnCmd = new JSONObject();
	        	JSONObject jsnVal = new JSONObject();
				
	        	jsnVal.put("beat", 1);
	        	
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_USERBEAT);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Builds the login request from the stored account, the MD5 form of the password, a device
	 * description and the fixed rnd value. RecvThread calls it after every connect.
	 */
	public int sendLogin()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnVal.put("acco", strAccount);
				jsnVal.put("pswd", getMD5Str(strPassword));
				
	            // Produces one string of the form "ANDROID_ID: ...;Product: ...;CPU_ABI: ...",
	            // built from the stored id and android.os.Build fields and sent as inf.
	            StringBuffer strBuff=new StringBuffer();
	            strBuff.append("ANDROID_ID: " + strAndroid);
	            strBuff.append(";Product: " + Build.PRODUCT);
	            strBuff.append(";CPU_ABI: " + Build.CPU_ABI);
	            strBuff.append(";nSDK_INT: " + Build.VERSION.SDK_INT);
	            strBuff.append(";DEVICE: "  + Build.DEVICE);
	            strBuff.append(";DISPLAY: " + Build.DISPLAY);
	            strBuff.append(";nUSER: "	+ Build.USER);
				
				jsnVal.put("sys", 2);
				jsnVal.put("inf", strBuff.toString());
				jsnVal.put("rnd", lRandom);
				
				jsnVal.put("usr",jsnUserAcco);
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_USERLOGIN);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Sends the caller's object as val unchanged. The reply replaces the cached user only if rst
	 * is 1.
	 */
	public int updateUserInfo(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
	
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_USERINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Sends an empty val. The reply replaces the whole task cache, and a timeout leaves the cache
	 * as it was.
	 */
	public int getTaskList()
	{
		int nResult=0;
		
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
	        	jsnCmd.put("uid", nUserId);
	        	jsnCmd.put("cmd", CMD_GETTASKLIST);
	        	jsnCmd.put("ver", INT_AD_VERSON);
	        	jsnCmd.put("seq", SockSeq.getSeq());
	        	jsnCmd.put("flg", 1);
	        	jsnCmd.put("cmp", 0);
	        	jsnCmd.put("rst", 0);
	        	jsnCmd.put("val", jsnVal);
	        	
	        	appendCommand(jsnCmd);
	            
	            nResult=1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Wraps the caller's object in the envelope and queues it. The return value only says whether
	 * it was queued, not whether the server accepted it.
	 */
	public int saveComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
	        	JSONObject jsnCmd = new JSONObject();
	        	
	        	jsnCmd.put("uid", nUserId);
	        	jsnCmd.put("cmd", CMD_SAVECOMM);
	        	jsnCmd.put("ver", INT_AD_VERSON);
	        	jsnCmd.put("seq", SockSeq.getSeq());
	        	jsnCmd.put("flg", 1);
	        	jsnCmd.put("cmp", 0);
	        	jsnCmd.put("rst", 0);
	        	jsnCmd.put("val", jsnVal);
	        	
	        	appendCommand(jsnCmd);
	        	
	        	nResult=1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object as a CMD_EDITCOMM request. It returns 0 when not connected.
	 */
	public int editComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
	        	JSONObject jsnCmd = new JSONObject();
	        	
	        	jsnCmd.put("uid", nUserId);
	        	jsnCmd.put("cmd", CMD_EDITCOMM);
	        	jsnCmd.put("ver", INT_AD_VERSON);
	        	jsnCmd.put("seq", SockSeq.getSeq());
	        	jsnCmd.put("flg", 1);
	        	jsnCmd.put("cmp", 0);
	        	jsnCmd.put("rst", 0);
	        	jsnCmd.put("val", jsnVal);
	        	
	        	appendCommand(jsnCmd);
	        	
	        	nResult=1;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * The only builder that makes val from an int argument, sending {"taskid": nTaskId}.
	 */
	public int getComm(int nTaskId)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnVal.put("taskid", nTaskId);
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETCOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object under CMD_GETEXCHANGE. The reply handler expects an array in
	 * return.
	 */
	public int getExchange(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
	
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETEXCHANGE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object under CMD_GETCOMMLIST. It returns 1 once queued.
	 */
	public int getCommList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
	
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETCOMMLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object under CMD_DELECOMM.
	 */
	public int deleComm(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
	
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_DELECOMM);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Sends an empty val. A reply with rst 1 refreshes jsnUser.
	 */
	public int getUserInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETUSERINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Hashes both passwords with the same routine that sendLogin uses, so the server always
	 * receives the 32-character MD5 form.
	 */
	public int updatePswd(String strOldPswd, String strNewPswd)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnVal.put("oldpswd", getMD5Str(strOldPswd));
				jsnVal.put("newpswd", getMD5Str(strNewPswd));
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_UPDATEPSWD);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
				
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object under CMD_GETPENALTY.
	 */
	public int getPenalty(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();				
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETPENALTY);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;		
	}
	
	/**
	 * Queues the request. Its replies reach onGetExchTime, which does nothing, so this only
	 * affects the server.
	 */
	public int getExchTime(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETEXCHTIME);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the request. Its replies reach onReportInfo, which does nothing.
	 */
	public int reportInfo(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_REPORTINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return nResult;
	}
	
	/**
	 * Queues the caller's object under CMD_GETBACKLIST.
	 */
	public int getBackList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETBACKLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Sends an empty val under CMD_GETBOSSINFO.
	 */
	public int getBossInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();		
				JSONObject jsnVal = new JSONObject();			
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Sends an empty val under CMD_GETBOSSUSER.
	 */
	public int getBossUser()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();		
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_GETBOSSREBATE.
	 */
	public int getBossRebate(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSREBATE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_GETBOSSEXCH.
	 */
	public int getBossExch(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETBOSSEXCH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Stores the registration fields and then connects with an empty account and password. That
	 * makes RecvThread queue userRegister instead of a login after connecting, and it returns
	 * userLogin's result.
	 */
	public int register(Handler hnd, String strIp, int nPort, String strRegAcco, String strRegPswd, String strRegNick, String strRegMobile, String strBossAcco)
	{		
		this.strRegAcco		= strRegAcco;
		this.strRegPswd		= strRegPswd;
		this.strRegNick		= strRegNick;
		this.strRegMobile		= strRegMobile;
		this.strBossAcco		= strBossAcco;
		
		return userLogin(hnd, strIp, nPort, "", "",  "", new JSONArray());
	}
	
	/**
	 * Sends the fields saved by register, with sys 2. RecvThread calls it after each connect while
	 * the account or password is empty.
	 */
	public int userRegister()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnVal.put("regacco", strRegAcco);
				jsnVal.put("regpswd", strRegPswd);
				jsnVal.put("regnick", strRegNick);
				jsnVal.put("regmobile", strRegMobile);
				jsnVal.put("bossacco", strBossAcco);
				
				jsnVal.put("sys", 2);
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_USERREGISTER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_QUERYLEVEL.
	 */
	public int queryLevel(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_QUERYLEVEL);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Sends an empty val under CMD_QUERYCASH.
	 */
	public int queryCash()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_QUERYCASH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Sends an empty val. The reply overwrites jsnWixi.
	 */
	public int getWixiInfo()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();		
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIINFO);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * The parameter hides the bAuto field and is sent as a top-level auto field, outside val. A
	 * successful login calls this with true.
	 */
	public int getWixiUser(boolean bAuto)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();		
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("auto", bAuto);
				
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object. The reply caches the returned account under its wixiacco.
	 */
	public int addWixiUser(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_ADDWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object. The reply removes the matching wixiacco from the account cache.
	 */
	public int delWixiUser(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_DELWIXIUSER);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_GETWIXIEXCH.
	 */
	public int getWixiExch(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETWIXIEXCH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Sends an empty val. The reply replaces mapWeixinView, and a successful login also calls
	 * this.
	 */
	public int getWixiList()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();		
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETWIXILIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_SAVEVOTE.
	 */
	public int saveVote(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_SAVEVOTE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Queues the caller's object under CMD_EDITVOTE.
	 */
	public int editVote(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_EDITVOTE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_DELEVOTE.
	 */
	public int deleVote(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_DELEVOTE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_SAVESCREEN.
	 */
	public int saveScreen(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_SAVESCREEN);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_EDITSCREEN.
	 */
	public int editScreen(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_EDITSCREEN);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_DELESCREEN.
	 */
	public int deleScreen(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_DELESCREEN);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object. The reply is forwarded only if val is an array.
	 */
	public int getVoteList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETVOTELIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_GETVTBACKLIST.
	 */
	public int getVtBackList(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
					
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_GETVTBACKLIST);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * Queues the caller's object under CMD_APPLYVOTE.
	 */
	public int applyVote(JSONObject jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_APPLYVOTE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * The only builder whose val is a JSON array. The caller's array is placed in the envelope as
	 * given.
	 */
	public int userPhone(JSONArray jsnVal)
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_USERPHONE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);					
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
	/**
	 * Sends an empty val under CMD_WEIXINCASH.
	 */
	public int weixinCash()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_WEIXINCASH);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	/**
	 * SendThread calls this every ten minutes while logged in. It can also be called directly, and
	 * it returns 0 when not connected.
	 */
	public int sysMessage()
	{
		int nResult=0;
		if(bConn)
		{
			try
			{
				JSONObject jsnCmd = new JSONObject();
				JSONObject jsnVal = new JSONObject();
				
				jsnCmd.put("uid", nUserId);
				jsnCmd.put("cmd", CMD_SYSMESSAGE);
				jsnCmd.put("ver", INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
	        	
				appendCommand(jsnCmd);
				nResult=1;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}		
		return nResult;		
	}
	
}

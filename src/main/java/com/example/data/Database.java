package com.example.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

// 本地 Sqlite 数据库: 微信投票记录、微信任务、黑名单
public class Database {

	private static final String TAG = "Database";
	private static final String DB_FILE = "pinglundi.db";

	private SQLiteDatabase db = null;

	// 打开数据库，目录或表不存在时创建
	public void openDbase(String strDir) {
		File fDir = new File(strDir);
		fDir.mkdirs();
		db = SQLiteDatabase.openOrCreateDatabase(new File(fDir, DB_FILE), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS weixinvote (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " taskid INTEGER, userid INTEGER, wixiacco TEXT, price REAL, time INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS weixintask (taskid INTEGER PRIMARY KEY,"
				+ " title TEXT, addr TEXT, time INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS blacktask (userid INTEGER, creatorid INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS blackweixin (userid INTEGER, creatorid INTEGER)");
	}

	public void closeDbase() {
		if(db != null) {
			db.close();
			db = null;
		}
	}

	// 保存投票记录(提交成功的返回值)，记录当前时间(秒)
	public void saveWeixinVote(JSONObject jsnVote) {
		try {
			ContentValues values = new ContentValues();
			values.put("taskid", jsnVote.getInt("taskid"));
			values.put("userid", jsnVote.getInt("userid"));
			values.put("wixiacco", jsnVote.getString("wixiacco"));
			values.put("price", jsnVote.optDouble("price", 0));
			values.put("time", System.currentTimeMillis() / 1000);
			db.insert("weixinvote", null, values);
		} catch(Exception e) {
			Log.e(TAG, "saveWeixinVote error!");
			e.printStackTrace();
		}
	}

	// 保存任务标题和地址
	public void saveWeixinTask(int nTaskId, String strTitle, String strAddr, long lTime) {
		ContentValues values = new ContentValues();
		values.put("taskid", nTaskId);
		values.put("title", strTitle);
		values.put("addr", strAddr);
		values.put("time", lTime);
		db.insertWithOnConflict("weixintask", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// 该账号做过该任务返回 1，否则 0
	public int isVoteWeixin(int nTaskId, String strAcco) {
		return count("SELECT COUNT(*) FROM weixinvote WHERE taskid = ? AND wixiacco = ?",
				String.valueOf(nTaskId), strAcco) > 0 ? 1 : 0;
	}

	// 该账号在 lBeg 到 lEnd(秒) 之间做过的、地址以 strPrefix 开头的任务数
	public int readWeixinVoteMax(String strAcco, String strPrefix, long lBeg, long lEnd) {
		return count("SELECT COUNT(*) FROM weixinvote v JOIN weixintask t ON v.taskid = t.taskid"
				+ " WHERE v.wixiacco = ? AND substr(t.addr, 1, length(?)) = ? AND v.time BETWEEN ? AND ?",
				strAcco, strPrefix, strPrefix, String.valueOf(lBeg), String.valueOf(lEnd));
	}

	// 用户在该任务上的投票记录
	public JSONArray readWeixinVote(int nUserId, int nTaskId) {
		JSONArray jsnArr = new JSONArray();
		Cursor cursor = db.rawQuery("SELECT wixiacco, time FROM weixinvote WHERE userid = ? AND taskid = ?",
				new String[] { String.valueOf(nUserId), String.valueOf(nTaskId) });
		try {
			while(cursor.moveToNext()) {
				JSONObject jsnVote = new JSONObject();
				jsnVote.put("wixiacco", cursor.getString(0));
				jsnVote.put("time", cursor.getLong(1));
				jsnArr.put(jsnVote);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return jsnArr;
	}

	// 任务创建者在用户的评论任务黑名单中
	public boolean isBlackTask(int nUserId, int nCreatorId) {
		return count("SELECT COUNT(*) FROM blacktask WHERE userid = ? AND creatorid = ?",
				String.valueOf(nUserId), String.valueOf(nCreatorId)) > 0;
	}

	// 任务创建者在用户的微信任务黑名单中
	public boolean isBlackWeixin(int nUserId, int nCreatorId) {
		return count("SELECT COUNT(*) FROM blackweixin WHERE userid = ? AND creatorid = ?",
				String.valueOf(nUserId), String.valueOf(nCreatorId)) > 0;
	}

	private int count(String strSql, String... args) {
		Cursor cursor = db.rawQuery(strSql, args);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}

package com.example.sock;

import org.json.JSONObject;

// 已发送、等待应答的命令
public class SockCmdInfo
{
	public JSONObject jsnCmd = null;	//命令内容
	public long lTime = 0;				//发送时间(毫秒)
}

package com.example.sock;

import java.util.concurrent.atomic.AtomicInteger;

// 命令序号: 每条命令一个递增的序号，多线程安全
public class SockSeq
{
	private static final AtomicInteger nSeq = new AtomicInteger(0);

	public static int getSeq()
	{
		return nSeq.incrementAndGet();
	}
}

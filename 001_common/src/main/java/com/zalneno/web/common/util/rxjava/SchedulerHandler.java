/*
 * Hands out three shared RxJava schedulers: the computation scheduler, the io scheduler, and one
 * backed by a fixed thread pool.
 */
package com.zalneno.web.common.util.rxjava;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class SchedulerHandler {

	private static final Scheduler S_CPU = Schedulers.computation();
	private static final Scheduler S_IO = Schedulers.io();
	/**
	 * Threads are created lazily, up to 1024, named RX-ConcurrentIO-0, RX-ConcurrentIO-1 and so
	 * on. Further tasks wait in the pool's queue.
	 */
	private static final Scheduler S_IOC = Schedulers.from(Executors.newFixedThreadPool(1024,
			new ThreadFactoryBuilder().setNameFormat("RX-ConcurrentIO-%s").build()));
	
	/** 计算密集型任务 Scheduler */
	public static final Scheduler computation() {
		return S_CPU;
	}
	
	/** 阻塞IO 任务 Scheduler */
	public static final Scheduler io() {
		return S_IO;
	}
	
	/** 并发IO 任务 Scheduler */
	public static final Scheduler concurrent_io() {
		return S_IOC;
	}

}

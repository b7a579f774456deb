package com.priralio.ltelcs.pcviewer.service.xuggler.player;

import com.priralio.ltelcs.pcviewer.service.xuggler.reader.RtspMediaReader;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 미디어 리더를 플레이하는 쓰레드.
 * 
 */
public class VideoPlayRunner implements Runnable {
	
	private Logger logger = LoggerFactory.getLogger(getClass());

	private boolean realTimeMode = true;
	
	/**
	 * Written by the controlling thread and read by run(), hence volatile.
	 */
	private volatile boolean pause = false;
	
	private volatile boolean shutdown = false;
	
	private volatile boolean shutDownComplete = false;
	
	private final ReentrantLock lock;
	
	private RtspMediaReader mediaReader;
	
    public VideoPlayRunner(RtspMediaReader mediaReader) {
        this.mediaReader = mediaReader;
        
        this.lock = new ReentrantLock();
    }

    public void setRealTimeMode(boolean realTimeMode) {
    	this.realTimeMode = realTimeMode;
    }
    
    public RtspMediaReader getMediaReader() {
    	return this.mediaReader;
    }
    
    public void play() {
		this.mediaReader.setNotifyEvent(true);
		
		this.pause = false;
		this.shutdown = false;
	}
	
	/**
	 * In real-time mode reading continues and only event notification stops. Otherwise run() idles
	 * in 10 ms steps.
	 */
	public void pause() {
		this.pause = true;
		this.shutdown = false;
		if (this.realTimeMode)
			this.mediaReader.setNotifyEvent(false);
		else {
			this.mediaReader.resetTimer();
		}
	}
	
    public void shutdown() {
    	
    	// A repeated call returns at once without waiting. A run() that has already ended left
    	// shutDownComplete set, so the wait below returns at once too.
    	if (this.shutdown) 
    		return;
    	
    	this.shutdown = true;
		this.pause = false;
		
		// run()이 리더를 닫을 때까지 대기
		while(!this.shutDownComplete) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				
			}
		}
		
    }

    /**
     * 종료 요청, 인터럽트 또는 readPacket()의 non-null 반환까지 패킷을 읽고 리더를 닫는다.
     */
    @Override
    public void run() {
    	// Names and raises the thread that plays, not the one that made the runner.
    	Thread t = Thread.currentThread();
    	t.setName("VideoPlayThread");
    	t.setPriority(Thread.MAX_PRIORITY);
    	logger.info("videoPlayRunner.run() : {}", this.mediaReader.getUrl());

    	this.shutDownComplete = false;

    	// Turns on event notification and clears pause before reading starts, unless shutdown()
    	// was already called.
    	if (!this.shutdown) {
    		this.play();
    	}
    	
        while (!shutdown) {
            // A non-null return ends playback just like a shutdown request.
            if (mediaReader.readPacket() != null) {
                break;
            } else {
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
            }
            // pause holds the loop only in non-real-time mode.
            while (pause && !realTimeMode) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        
        // A close failure is only logged, so shutDownComplete is still set and shutdown() returns.
        try {
        	this.mediaReader.close();
        } catch(Exception e) {
        	logger.warn("mediaReader.close() Exception");
        }
        
        logger.info("videoPlayRunner.shutdown() : {}", this.mediaReader);
        // Set last so waiters in shutdown() see the reader already closed.
        this.shutDownComplete = true;
    }
}

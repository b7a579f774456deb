/*
 * Runs one viewer. init builds a VideoSurface once, then opens an RtspMediaReader with sound,
 * video and stream-monitor listeners, starts a VideoPlayRunner on a cached thread pool, and
 * reports a result code through onLoadViewer. Play, pause, close and the broken-stream callback
 * move the volatile status between states. The recording, mute and AR tracking-image controls
 * fetch the runner's reader and add, find or remove its listeners by type, so they need the
 * videoPlayRunner from a successful initMediaReader. Calling init again tears down the previous
 * runner first.
 */
package com.priralio.ltelcs.pcviewer.controller;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.common.exception.StreamException;
import com.priralio.ltelcs.pcviewer.common.utils.constants.ViewerConst;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosInfo;
import com.priralio.ltelcs.pcviewer.domain.viewer.MediaVo;
import com.priralio.ltelcs.pcviewer.service.xuggler.player.VideoPlayRunner;
import com.priralio.ltelcs.pcviewer.service.xuggler.reader.RtspMediaReader;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;
import com.priralio.ltelcs.pcviewer.view.listener.InputTrackingImageListener;
import com.priralio.ltelcs.pcviewer.view.listener.SoundPlayListener;
import com.priralio.ltelcs.pcviewer.view.listener.StreamBrokenListener;
import com.priralio.ltelcs.pcviewer.view.listener.StreamMonitorListener;
import com.priralio.ltelcs.pcviewer.view.listener.StreamRecordListener;
import com.priralio.ltelcs.pcviewer.view.listener.VideoPlayListener;
import com.priralio.ltelcs.pcviewer.view.listener.ViewerEventListener;
import com.lanvovia.ardrawing.ARDrawing;
import com.xuggle.mediatool.IMediaListener;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control Player(Play, pause, close, mute, record) and track stream status
 */
public class MediaController {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Media player thread
     */
    private ExecutorService listeningExecutor = Executors.newCachedThreadPool();
    /**
     * Media id
     */
    private String mediaId;


    public StreamMonitorListener getStreamMonitorListener() {
        return streamMonitorListener;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

	/**
	 * Only a flag kept by startRecord and stopRecord; setting it does not add or remove the
	 * recorder.
	 */
	private boolean recording;

    public boolean isRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Play status of the current viewer.
     */
    public static enum PlayingStatus {
        INIT,
        PLAYING,
        PAUSED,
        STOPPED,
        BROKEN,
        ERROR
    }

    /**
     * Volatile because the broken-stream callback and the thread it starts write it while other
     * threads read it through getStatus.
     */
    private volatile PlayingStatus status = PlayingStatus.INIT;

    /**
     * Video play runnable
     */
    private VideoPlayRunner videoPlayRunner;

    /**
     * Video Surface
     */
    private VideoSurface videoSurface;
    
    /**
     * StreamMonitorListener 
     */
    private StreamMonitorListener streamMonitorListener;
    
    /**
     * Set before the tracking listener is added and cleared when it is removed, so
     * startInputTrackingImage adds at most one listener until stopInputTrackingImage runs.
     */
    private boolean inputTrackingImage;

	public VideoPlayRunner getVideoPlayRunner() {
		return videoPlayRunner;
	}

	public VideoSurface getVideoSurface() {
		return videoSurface;
	}

	public PlayingStatus getStatus() {
		return status;
	}

	public boolean isInputTrackingImage() {
		return inputTrackingImage;
	}

	public void setInputTrackingImage(boolean inputTrackingImage) {
		this.inputTrackingImage = inputTrackingImage;
	}

	/**
	 * Replaced on every initMediaReader; pause reaches the current listener through this field.
	 */
	VideoPlayListener videoListener = null;
	private int imageDecodeTerm;

	/**
     * Initialize Player
     * 1. initialize GUI
     * 2. initialize Player
     * 3. initialize event listener on player
     *
     * @param mediaVo
     * @param initViewerEventListener
     */
    public void init(MediaVo mediaVo, ViewerEventListener initViewerEventListener, int imageDecodeTerm) {
        // When close completes it sets STOPPED, so after a failed init the status reads STOPPED
        // rather than ERROR.
        try {
        	this.imageDecodeTerm = imageDecodeTerm;
            // 1. initialize GUI
            initUI(mediaVo, initViewerEventListener);

            // 2. initialize Player
            initMediaReader(mediaVo, initViewerEventListener);

            // 4. send event to user html page.
            initViewerEventListener.onLoadViewer(mediaVo.getMediaId(), ViewerConst.INIT_CODE_SUCCESS);
            logger.info("----- Player has been initialized -----");
        } catch (StreamException e) {
            logger.error(e.getMessage(), e);
            status = PlayingStatus.ERROR;
            // A StreamException supplies its own result code; any other exception reports the
            // applet load error code.
            initViewerEventListener.onLoadViewer(mediaVo.getMediaId(), e.getCode());
            close();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            status = PlayingStatus.ERROR;
            initViewerEventListener.onLoadViewer(mediaVo.getMediaId(), ViewerConst.INIT_CODE_APPLET_LOAD_ERROR);
            close();
        }
        logger.info("----- End   of Initialize Component -----");
    }

    private void initUI(MediaVo mediaVo, ViewerEventListener initViewerEventListener) {
        // The surface is made once and kept across init calls, and its click listener keeps the
        // mediaVo and event listener of the first call.
        if (videoSurface == null) {
            videoSurface = new VideoSurface();
            videoSurface.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // media mouse click event listener
            videoSurface.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                	// 클릭 이벤트 처리
                	initViewerEventListener.setUnLockClick();
                	videoSurface.setFocused(true);
                	initViewerEventListener.mouseClicked(mediaVo.getMediaId(), e);
                }
            });
            videoSurface.revalidate();
        }
    }

    /**
     * Initialize stream player (LIVE, VOD)
     *
     * @param mediaVo
     * @param initViewerEventListener
     */
    private void initMediaReader(MediaVo mediaVo, ViewerEventListener initViewerEventListener){
    	// force close videPlayRunner
    	if( videoPlayRunner != null){
    		// Re-init teardown: the old runner is stopped, the executor is shut down and awaited
    		// for up to 5 seconds, and only then is the old reader closed.
    		logger.info("Closing videoPlayRunner thread ...");
    		RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
    		videoPlayRunner.shutdown();
    		videoPlayRunner = null;
    		
    		listeningExecutor.shutdown();
			try {
				// An interrupt ends the wait early and is dropped; the old reader is still closed.
				listeningExecutor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e1) {
			}
    		
    		if (mediaReader != null){
    			logger.info("mediaReader closing ...");
				mediaReader.close();
				logger.info("mediaReader closed .");
    		}
    		logger.info("videoPlayRunner closed .");
    	}
    	
        RtspMediaReader mediaReader = new RtspMediaReader(mediaVo);
        
        SoundPlayListener soundListener = new SoundPlayListener();
        videoListener = new VideoPlayListener(videoSurface,true, imageDecodeTerm);
        
        // Sound and video listeners are attached before open; the stream monitor is added only
        // after the runner is running.
        mediaReader.addListener(SoundPlayListener.class, soundListener);
        mediaReader.addListener(VideoPlayListener.class, videoListener);
        mediaReader.open();
        logger.info("Stream reader initialized.");
        videoPlayRunner = new VideoPlayRunner(mediaReader);
        if(mediaVo.getMediaUrl().startsWith("http://")){
        	videoPlayRunner.setRealTimeMode(false);
        }
        // An earlier init or close shut the executor down, so a new one takes the runner.
        if (listeningExecutor.isShutdown()) {
            listeningExecutor = Executors.newCachedThreadPool();
        }
        listeningExecutor.execute(videoPlayRunner);
        status = PlayingStatus.PLAYING;
        // add broken listener
        StreamBrokenListener streamBrokenListener = lastReceivedDate -> {
        	// Stream has been stopped. Close mediaReader, update status and notify to user HTML page.
			logger.info("Stream has broken. terId={}, lastPacketReceived={}", mediaVo.getMediaId(), lastReceivedDate);
			// close() blocks up to 5 seconds on the executor, so it runs on its own thread. It
			// ends by setting STOPPED, so that thread sets BROKEN again after it.
			new Thread(() -> {
				close();
				status = PlayingStatus.BROKEN;
			}).start();
			// BROKEN is set at once on the callback thread, so getStatus shows it and the page is
			// notified without waiting for close.
			status = PlayingStatus.BROKEN;
			initViewerEventListener.onStreamPipeBroken(mediaVo.getMediaId());
		};
		// This single monitor is what getStreamMonitorListener returns, what pause resets and what
		// close removes by class.
		streamMonitorListener = new StreamMonitorListener(Collections.singletonList(streamBrokenListener));
		mediaReader.addListener(StreamMonitorListener.class, streamMonitorListener);
    }

    /**
     * Play
     */
    public void play() {
        // Needs the runner created by init; status is set only after the runner's play returns.
        videoPlayRunner.play();
        status = PlayingStatus.PLAYING;
    }

    /**
     * Pause
     */
    public void pause() {
        // Besides pausing, this resets the monitor's last-packet time to -1 and marks the video
        // listener paused, but both steps are skipped when the monitor is gone, for example after
        // close.
        videoPlayRunner.pause();
        status = PlayingStatus.PAUSED;
       
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        StreamMonitorListener streamMonitorListener = mediaReader.getListener(StreamMonitorListener.class);
        
        if(streamMonitorListener != null) {
        	streamMonitorListener.setLastPacketReceivedTimeMills(-1);
        	videoListener.setPause(true);
        }
    }

    /**
     * - Record stream to local server
     * - Add stream recorder listener on reader
     *
     * @param dstFile
     */
    public void startRecord(File dstFile){
    	// Each call adds another recorder built from the reader's current video and audio coders;
    	// stopRecord closes and removes only the last recorder in the listener list.
    	setRecording(true);
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        StreamRecordListener recordListener = new StreamRecordListener(dstFile.getAbsolutePath(),
                mediaReader.getVideoCoder(), mediaReader.getAudioCoder());
        mediaReader.addListener(recordListener);
    }

    /**
     * Stop recording steam of this player
     * - find recorder from listeners then close recorder listener
     */
    public void stopRecord(){
    	// With no recorder attached, only the flag changes.
    	setRecording(false);
        IMediaListener recordListener = null;
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        for (IMediaListener iMediaListener : mediaReader.getListeners()) {
            if (iMediaListener instanceof StreamRecordListener) {
                recordListener = iMediaListener;
            }
        }
        if (recordListener != null) {
            ((StreamRecordListener)recordListener).close();
            mediaReader.removeListener(recordListener);
        }
    }

    /**
     * Mute Stream
     */
    public void setMute(boolean onOff){
        // Applies to the last SoundPlayListener in the reader's list, and initMediaReader adds one
        // per reader; nothing happens when none is found.
        SoundPlayListener soundListener = null;
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        for (IMediaListener iMediaListener : mediaReader.getListeners()) {
            if (iMediaListener instanceof SoundPlayListener) {
                soundListener = (SoundPlayListener)iMediaListener;
            }
        }
        if (soundListener != null) {
            soundListener.setMute(onOff);
        }
    }

    /**
     * Close media player.
     * - stop player thread
     * - close stream reader
     * - change player status to STOPPED.
     *
     */
    public void close(){
    	// The reader is taken before shutdown so it can still be closed afterwards. Close works
    	// with no runner, but videoSurface must exist for the final drawImage.
    	RtspMediaReader mediaReader = videoPlayRunner != null ? videoPlayRunner.getMediaReader() : null;
        if (videoPlayRunner != null) videoPlayRunner.shutdown();
        // The executor is left shut down; initMediaReader creates a new one when init runs again.
        listeningExecutor.shutdown();
        try {
        	listeningExecutor.awaitTermination(5, TimeUnit.SECONDS);                  
            // After the 5-second wait, shutdownNow interrupts a runner thread that is still
            // working. An interrupt during the wait skips this step and the monitor removal,
            // though the reader is still closed.
            listeningExecutor.shutdownNow();
            if (mediaReader != null) mediaReader.removeListener(StreamMonitorListener.class);
        } catch(InterruptedException ignore) {           
        	logger.info("removeListener Fail");
        }
        if( mediaReader != null){
            logger.info("Closing media reader ...");
            mediaReader.close();
            logger.info("mediaReader closed .");
         }
        status = PlayingStatus.STOPPED;
        
        videoSurface.drawImage(null);
    }
    
    /**
     * start inputTrackingImage (get video frames for AR tracking)
     * 
     * @param pcViewerApplet - applet
     * @param arDrawing - ARDrawing singleTone Object
     * @param posInfoList - send arDrawing image to client
     * @param inputTrackingImageTerm - video frame count (EveryNframe)
     */
    public void startInputTrackingImage(PCViewerApplet pcViewerApplet, ARDrawing arDrawing, List<PosInfo> posInfoList, int inputTrackingImageTerm) {
    	// A second start while tracking is active returns without adding another listener.
    	if( isInputTrackingImage() ){
    		logger.info("isInputTrackingImage=true");
    		return;
    	}
    	
    	setInputTrackingImage(true);
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        InputTrackingImageListener inputTrackingImageListener = new InputTrackingImageListener(pcViewerApplet, videoSurface,arDrawing,posInfoList, inputTrackingImageTerm);
        mediaReader.addListener(inputTrackingImageListener);
    }
    
    /**
     * update arDrawing posInfoList
     * @param posInfoList - update 
     */
    public void setInputTrackingPos( List<PosInfo> posInfoList) {
    	// set InputTrackingPos
        IMediaListener inputTrackingImageListener = null;
        // Updates the last tracking listener found; with none attached, the list is dropped.
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();

        for (IMediaListener iMediaListener : mediaReader.getListeners()) {
            if (iMediaListener instanceof InputTrackingImageListener) {
            	inputTrackingImageListener = iMediaListener;
            }
        }
        if( inputTrackingImageListener != null ){
        	((InputTrackingImageListener)inputTrackingImageListener).setPosInfoList(posInfoList);
        }
    }

    /**
     * stop InputTrackingImageListener and display
     */
    public void stopInputTrackingImage(){
    	logger.error("stopInputTrackingImage");
    	// The surface's positions are cleared first, even when no tracking listener is attached.
    	videoSurface.setPosInfoList(null);
    		
        IMediaListener inputTrackingImageListener = null;
        
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        for (IMediaListener iMediaListener : mediaReader.getListeners()) {
            if (iMediaListener instanceof InputTrackingImageListener) {
            	inputTrackingImageListener = iMediaListener;
            }
        }
        if( inputTrackingImageListener != null ){
        	((InputTrackingImageListener)inputTrackingImageListener).close();
        	mediaReader.removeListener(inputTrackingImageListener);
        }
    	// Cleared last, so the flag stays set if finding or closing the listener throws.
    	setInputTrackingImage(false);
    }
    
    /**
     * AR TEST 이미지 파일 저장하여 확인하기 위한 메소드
     */
    public void setInputImgDebug() {
        // Turns on image saving for every tracking listener on the reader; does nothing when
        // tracking has not started.
        RtspMediaReader mediaReader = videoPlayRunner.getMediaReader();
        for (IMediaListener iMediaListener : mediaReader.getListeners()) {
            if (iMediaListener instanceof InputTrackingImageListener) {
            	InputTrackingImageListener inputTrackingImageListener = (InputTrackingImageListener) iMediaListener;
            	inputTrackingImageListener.setSaveImage(true);
            }
        }
    }
}

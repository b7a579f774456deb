/*
 * Reads a media URL through a Xuggler container, picks one video and one audio stream, opens their
 * decoders, and passes decoded pictures and audio samples to registered media listeners. open()
 * keeps calling open(url, metaData) with RTSP-over-TCP metadata until a video coder is assigned,
 * and processStreamCoder takes the first usable video and audio streams and sends open-coder
 * events. Each readPacket call reads one packet. Video packets are decoded on a single-thread
 * executor whose waiting queue holds at most three tasks, and packets that arrive while it is full
 * are freed undecoded. Audio is decoded on the caller's thread unless muted. close() waits for
 * pending decoding, sends close events, then releases the coders and the container.
 */
package com.priralio.ltelcs.pcviewer.service.xuggler.reader;

import com.priralio.ltelcs.pcviewer.common.exception.StreamException;
import com.priralio.ltelcs.pcviewer.domain.viewer.MediaVo;
import com.priralio.ltelcs.pcviewer.domain.xuggler.XugglerConst;
import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.CloseEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.OpenCoderEvent;
import com.xuggle.mediatool.event.OpenEvent;
import com.xuggle.mediatool.event.VideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listeners live in a list, which sets the notification order, and optionally also in a map keyed
 * by a class, which serves getListener(Class) lookups.
 */
public class RtspMediaReader implements IMediaReader{
    /** Logger */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Stream detail */
    private MediaVo context;

    /** Container */
    private IContainer container = null;

    /** Close flag */
    private boolean closeFlag = false;

    /**
     * The URL is read from the context on each getUrl call rather than copied here.
     */
    public RtspMediaReader(MediaVo context){
        this.context = context;
    }

    public MediaVo getContext(){
        return context;
    }

    public String getUrl(){
        return context.getMediaUrl();
    }

    /** Video Processing Queue Max Size */
    private static final int VIDEO_PROCESSING_QUEUE_SIZE = 3;

    /** Video Processing Queue */
    private BlockingQueue<Runnable> videoProcessingQueue = new LinkedBlockingDeque<Runnable>(VIDEO_PROCESSING_QUEUE_SIZE);

    /** Video Processing Executor */
    private ThreadPoolExecutor videoProcessingExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.MILLISECONDS, videoProcessingQueue);

    /** Video stream index */
    private int videoStreamId = -1;

    /** Audio stream index */
    private int audioStreamId = -1;

    /** Video Coder */
    private IStreamCoder videoCoder = null;

    /** Audio Coder */
    private IStreamCoder audioCoder = null;

    /** Listeners */
    private List<IMediaListener> mediaListeners = new ArrayList<IMediaListener>();

    /** Listeners */
    private Map<Class<? extends IMediaListener>, IMediaListener> mediaListenerMap = new HashMap<Class<? extends IMediaListener>, IMediaListener>();

    /** Notify event */
    private boolean notifyEvent = true;

    /** Timer Start Value */
    private long packetStartTimestamp = -1;

    /** Timer Start Value */
    private long systemStartTimeStamp = -1;

    /** Last decoded video timestamp (ms) */
    private double timeStamp = -1;

    /** Stream duration (ms) */
    private long duration = -1;

    /** Mute */
    private boolean mute = false;

    public boolean isNotifyEvent() {
        return notifyEvent;
    }

    /**
     * When false, readPacket frees every packet unread, and video tasks already queued skip their
     * listeners.
     */
    public void setNotifyEvent(boolean notifyEvent) {
        this.notifyEvent = notifyEvent;
    }

    public IStreamCoder getVideoCoder() {
        return videoCoder;
    }

    public IStreamCoder getAudioCoder(){
        return audioCoder;
    }

    public boolean isMute() {
        return mute;
    }

    /**
     * When muted, audio packets match none of the branches in readPacket and are only freed.
     */
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    @Override
    public void open() {
        // Waits up to 10 seconds for decoding tasks from an earlier session before reopening.
        if (videoProcessingExecutor != null) {
            try {
                videoProcessingExecutor.shutdown();
                videoProcessingExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // A shut-down ThreadPoolExecutor can't accept new tasks, so a fresh one is built on the
        // same queue.
        videoProcessingExecutor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.MILLISECONDS, videoProcessingQueue);

        // These options are passed to every container.open attempt below; their values are given
        // as strings.
        IMetaData metaData = IMetaData.make();
        metaData.setValue(XugglerConst.MAX_DELAY, "1000000");
        metaData.setValue(XugglerConst.REORDER_QUEUE_SIZE, "64");
        metaData.setValue(XugglerConst.RTSP_TRANSPORT, "tcp");

        int retryCnt = 0;
        // Repeats until open(url, metaData) reports an assigned video coder; retryCnt only adds an
        // error log once more than 11 attempts have failed.
        while(true){
            boolean isOpen = open(getUrl(), metaData);

            if(isOpen) break;

            logger.warn("Url open fali. Retry open. url={}", getUrl());

            if(retryCnt++ > 10){
                logger.error("Url open fali. RetryCnt={}", retryCnt);
            }
        }
    }

    /**
     * Stream Open
     */
    public boolean open(String url, IMetaData metaData){
        // A retry closes the container of the previous try before making a new one.
        if (container != null) {
            container.close();
        }
        // Each attempt gets a new container, so streams found in an earlier attempt don't carry
        // over.
        container = IContainer.make();

        // Requests 10 MiB (1024 × 1024 × 10 = 10,485,760 bytes); the value returned on the next
        // line is the length actually used.
        long inputBufferLength = 1024 * 1024 * 10;
        inputBufferLength = container.setInputBufferLength(inputBufferLength);
        logger.info("InputBufferLength : {}", inputBufferLength);
        logger.info("Opening stream url={}", url);

        // The user-agent entry is added to the caller's metadata object, so it also stays for
        // later attempts.
        if(url.startsWith("http") && metaData != null) {
            metaData.setValue("user-agent", "NSPlayer");
        }

        boolean isStreamInitialized = false;
        int audioRetryCnt = 0, streamFindRetry = 0;

        int openRes = 0;
        logger.info("URL open start. url={}", url);

        int openRetryCnt = 0;
        // Opening is retried with no delay; the method gives up after the 102nd failure, since the
        // check passes while the counter is 0 through 100.
        do {
            openRes = container.open(url, IContainer.Type.READ, null, false, false, metaData, null);
            if(openRes == 0) {
                logger.info("URL open succ. url={}, oepnRes={}", url, openRes);
                break;
            }

            logger.info("Url open fail. url={}", url);
            if(openRetryCnt++ > 100){
                logger.info("openRetryCnt={}", openRetryCnt);
                return false;
            }
        }while(true);


        // Allows up to nine rounds (the pre-increment reaches 10 on the tenth check). Each round
        // reads packets until both a video and an audio packet have been seen, then tries to open
        // coders.
        while(!isStreamInitialized && ++ streamFindRetry < 10) {

            try{
                IPacket packet = IPacket.make();
                boolean isVideoStreamFound = false, isAudioStreamFound = false;
                while (!isVideoStreamFound || !isAudioStreamFound) {
                    // A failed read ends this round.
                    if (container.readNextPacket(packet) < 0) {
                        break;
                    }
                    int streamIdx = packet.getStreamIndex();
                    IStream stream = container.getStream(streamIdx);
                    IStreamCoder coder = stream.getStreamCoder();
                    if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
                        isVideoStreamFound = true;
                    } else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
                        isAudioStreamFound = true;
                    }

                    // Streams that still lack video or audio give up after 30 such packets; the
                    // counter is not reset between rounds, so later rounds give up sooner.
                    if (!isVideoStreamFound || !isAudioStreamFound) {
                        if (++ audioRetryCnt > 30) {
                            logger.info("{} Not Found", isVideoStreamFound ? "AudioStream" : "VideoStream");
                            break;
                        }
                    }
                }

                packet.delete();
            }catch (Exception e){
                logger.warn("Can not initialize streams. Continue to retrying.");
            }

            // processStreamCoder returns true only when one call opened both a video and an audio
            // coder, so a stream without audio uses up all the rounds.
            if(container.getNumStreams() > 0){
                isStreamInitialized = processStreamCoder();

                if(!isStreamInitialized) {
                    logger.warn("Can not initialize streams. Retrying to open container.");
                }
            }
        }

        if(openRes >= 0) {
            if(url.startsWith("rtsp://")) {
                logger.info("Streaming container opened with tcp transport");
            }else{
                logger.info("Streaming container opened : {}", url);
            }
        }else{
            logger.info("Could not open url({}) with metadata({}). Trying to open url with no metadata.", url, metaData);

            openRes = container.open(url, IContainer.Type.READ, null, false, false, null, null);
            if (openRes < 0) {
                logger.error("Could not open url : {}", getUrl());
                throw new StreamException("스트림 서버 연결에 실패 하였습니다.");

            } else {
                logger.info("Streaming container opened with no metadata");
            }
        }

        logger.info("{} stream(s) found from container.", container.getNumStreams());

        // Each listener gets an open event once the stream search ends, even when no video coder
        // was assigned.
        for(IMediaListener listener : mediaListeners) {
            OpenEvent event = new OpenEvent(this);
            listener.onOpen(event);
        }

        // Success depends only on the video coder, so a stream without audio still counts as
        // opened.
        if(videoStreamId == -1){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Read Packet
     */
    @Override
    public IError readPacket() {
        // Set once the packet is handed to a decoding task, which then owns it and deletes it.
        boolean doNotRelease = false;

        // Every path returns null; a new packet is made per call, and a negative read result
        // (error or end of stream) leads only to the final delete.
        final IPacket packet = IPacket.make();
        if(container.readNextPacket(packet) >= 0) {
            logger.trace("Rtsp Packet Received : StreamIndex[{}] - {} / {}", packet.getStreamIndex(), mute, packet.getStreamIndex() == audioStreamId);

            if(!notifyEvent) {
                packet.delete();
                return null;
            }

            if(packet.getStreamIndex() == videoStreamId ){
                // The size counts only waiting tasks, so at most one decode runs and three wait.
                // Later video packets are dropped until the queue shrinks, which keeps decoding
                // from falling far behind the live stream.
                if(videoProcessingQueue.size() < VIDEO_PROCESSING_QUEUE_SIZE) {
                    // the packet is released by the decoding task
                    doNotRelease = true;

                    // Runs on the executor thread, so listeners get onVideoPicture from that
                    // thread, not from the thread calling readPacket.
                    videoProcessingExecutor.submit(() -> {
                        // The picture buffer uses the coder's current pixel type and size.
                        IVideoPicture picture = IVideoPicture.make(videoCoder.getPixelType(), videoCoder.getWidth(), videoCoder.getHeight());

                        int offset = 0;
                        // decodeVideo returns the number of bytes consumed. For example, a
                        // 5000-byte packet consumed in one call ends the loop after one pass, and
                        // a negative result stops the loop.
                        while (offset < packet.getSize()) {
                            int bytesDecoded = videoCoder.decodeVideo(picture, packet, offset);

                            if (bytesDecoded < 0) {
                                logger.error("got error decoding video in: {}", getUrl());
                                break;
                            }
                            offset += bytesDecoded;

                            if (picture.isComplete()) {
                                // No BufferedImage is made, matching
                                // getBufferedImageTypeToGenerate returning 0; listeners must use
                                // the IVideoPicture.
                                BufferedImage image = null;

                                final VideoPictureEvent event = new VideoPictureEvent(RtspMediaReader.this, picture, image, picture.getTimeStamp(), TimeUnit.MICROSECONDS, packet.getStreamIndex());

                                for (int i = 0; i < mediaListeners.size(); i++) {
                                    try {
                                        final IMediaListener listener = mediaListeners.get(i);
                                        // notifyEvent is checked again per listener, so turning it
                                        // off also stops delivery from tasks queued before the
                                        // change.
                                        if (listener != null && notifyEvent) {
                                            listener.onVideoPicture(event);
                                        }
                                    } catch (Exception e) {
                                        logger.error(e.getMessage(), e);
                                    }
                                }

                                // Converts the packet timestamp to milliseconds. For example,
                                // 180000 with a time base of 1/90000 gives 2.0 s, or 2000.0 ms.
                                timeStamp = packet.getTimeStamp() * packet.getTimeBase().getDouble() * 1000;
                            }
                        }

                        // The task owns the picture and the packet, so it deletes both when
                        // decoding ends.
                        picture.delete();

                        packet.delete();
                    });
                }
            }else if(!mute && packet.getStreamIndex() == audioStreamId){
                int offset = 0;

                int channels = audioCoder.getChannels();
                // A channel count of 0 or less is treated as mono, so the sample buffer gets a
                // valid channel count.
                if(channels <= 0) channels = 1;

                // Samples get their own buffer; the packet's buffer holds the compressed data.
                IAudioSamples samples = IAudioSamples.make(1024, channels, audioCoder.getSampleFormat());

                while(offset < packet.getSize()) {
                    int bytesDecoded = audioCoder.decodeAudio(samples, packet, offset);

                    if (bytesDecoded < 0) {
                        logger.error("got error decoding audio in: {}", getUrl());
                        break;
                    }
                    offset += bytesDecoded;

                    if (samples.isComplete()) {
                        // Listeners are called synchronously on the reading thread. The same
                        // samples object is refilled by the next decode and deleted after the
                        // loop, so a listener must copy any data it keeps.
                        for(int i = 0; i < mediaListeners.size(); i++) {
                            try {
                                IMediaListener listener = mediaListeners.get(i);
                                if(listener != null) {
                                    AudioSamplesEvent event = new AudioSamplesEvent(this, samples, packet.getStreamIndex());
                                    listener.onAudioSamples(event);
                                }
                            }catch(Exception e){
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }

                if(samples != null){
                    samples.delete();
                }
                packet.delete();
            }else if(packet.getStreamIndex() != audioStreamId){
                // Only a packet of a stream not yet assigned opens coders again; muted audio
                // packets are just freed below.
                audioStreamId = -1;
                // videoStreamId stays set, so only an audio stream can be taken here. Listeners
                // get another open-coder event if one opens.
                processStreamCoder();
            }
        }

        // Frees packets that were not handed to a video decoding task.
        if(!doNotRelease) {
            packet.delete();
        }

        return null;
    }

    @Override
    public boolean isOpen() {
        return container.isOpened();
    }

    @Override
    public boolean addListener(IMediaListener listener) {
        // Adds to the list only, so getListener(Class) can't find this listener.
        return mediaListeners.add(listener);
    }

    /**
     * A second listener under the same type replaces the map entry, but both stay in the list and
     * are both notified.
     */
    public void addListener(Class<? extends IMediaListener> listenerType, IMediaListener listener) {
        mediaListenerMap.put(listenerType, listener);
        mediaListeners.add(listener);
    }

    @Override
    public Collection<IMediaListener> getListeners() {
        // Returns the live list, not a copy; close() iterates this same list.
        return mediaListeners;
    }

    /**
     * Unchecked cast; returns null when nothing is registered under the type.
     */
    public <T> T getListener(Class<T> listenerType) {
        return (T) mediaListenerMap.get(listenerType);
    }

    @Override
    public boolean removeListener(IMediaListener listener) {
        // The map entry is found by the listener's runtime class, not by the key it was registered
        // under.
        if(mediaListenerMap.containsKey(listener.getClass())) {
            mediaListenerMap.remove(listener.getClass());
        }
        return mediaListeners.remove(listener);
    }

    public void removeListener(Class<? extends IMediaListener> listenerType) {
        // Removes the map entry, then the first list entry equal to that listener.
        if(mediaListenerMap.containsKey(listenerType)) {
            IMediaListener removed = mediaListenerMap.remove(listenerType);
            mediaListeners.remove(removed);
        }
    }

    /**
     * 스트림 정보 조회 및 플레이어 준비
     *
     */
    private boolean processStreamCoder() {
        // Scans all streams and takes a video or audio stream only while its id is still -1. It
        // returns false as soon as a decoder fails to open, leaving later streams unscanned.
        boolean isVideoOpened = false, isAudioOpened = false;

        logger.info("Num streams : {}", container.getNumStreams());

        for (int i = 0; i < container.getNumStreams(); i++) {
            IStream stream = container.getStream(i);
            IStreamCoder coder = stream.getStreamCoder();
            if (videoStreamId == -1 && coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
                videoStreamId = i;
                videoCoder = coder;
                // Converts the stream duration to milliseconds. For example, 900000 with a time
                // base of 1/90000 gives 10 s, or 10000 ms.
                duration = (long) (stream.getDuration() * stream.getTimeBase().getDouble() * 1000);
                // The bitwise OR keeps the coder's existing flags while adding the edge-emulation
                // flag.
                videoCoder.setFlags(videoCoder.getFlags() | XugglerConst.CODEC_FLAG_EMU_EDGE);

                // If the stream names no codec, the coder is closed and replaced by an H.264
                // decoding coder attached to the stream.
                if (videoCoder.getCodec() == null) {
                    logger.warn("No codec found in VideoStreamCoder.");
                    videoCoder.close();
                    videoCoder = IStreamCoder.make(IStreamCoder.Direction.DECODING, ICodec.findDecodingCodec(ICodec.ID.CODEC_ID_H264));
                    stream.setStreamCoder(videoCoder);
                }

                // On failure the id is reset so a later call can try again. The method returns at
                // once, so audio may stay unopened.
                int openRes = videoCoder.open(null, null);
                if (openRes < 0) {
                    videoStreamId = -1;
                    logger.info("{} could not open video decoder for container: " + getUrl(), openRes);
                    logger.info("false Video coder opened. streamNum={}, codec={}, width={}, height={}",
                            i, coder.getCodecID(), coder.getWidth(), coder.getHeight());
                    return false;
                }

                logger.info("Video coder opened. streamNum={}, codec={}, width={}, height={}",
                        i, coder.getCodecID(), coder.getWidth(), coder.getHeight());

                // Each listener is told the stream index whose coder opened.
                for(IMediaListener listener : mediaListeners) {
                    IOpenCoderEvent event = new OpenCoderEvent(this, i);
                    listener.onOpenCoder(event);
                }

                isVideoOpened = true;
            } else if (audioStreamId == -1 && coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
                logger.info("Audio coder opened. streamNum={}, codec={}, sampleRate={}, channels={}",
                        i, coder.getCodecID(), coder.getSampleRate(), coder.getChannels());
                audioStreamId = i;
                audioCoder = coder;
                // The audio stream id is kept only if the decoder opens; otherwise a later call
                // can retry.
                if(audioCoder.open(null, null) < 0) {
                    audioStreamId = -1;
                    logger.info("could not open audio decoder for container: "+getUrl());
                    return false;
                }

                for(IMediaListener listener : mediaListeners) {
                    IOpenCoderEvent event = new OpenCoderEvent(this, i);
                    listener.onOpenCoder(event);
                }

                isAudioOpened = true;
            }else{
                // Streams not taken above, including extra video or audio streams, are only
                // logged.
                logger.info("coder.getCodecType()={}", coder.getCodecType());
            }
        }

        // True only when this call opened both coders; coders opened by an earlier call don't
        // count.
        if(isVideoOpened && isAudioOpened){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Close
     */
    @Override
    public void close() {
        closeFlag = true;

        // Waits up to 10 seconds for the running and queued decoding tasks, so they stop before
        // the coders they use are closed below.
        if (videoProcessingExecutor != null) {
            try {
                videoProcessingExecutor.shutdown();
                videoProcessingExecutor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }

        if(this.getListeners() != null) {
            // Close events go out before the coders and the container are released, so listeners
            // can still query them.
            for (int i = 0; i < this.getListeners().size(); i++) {
                IMediaListener listener = mediaListeners.get(i);
                ICloseEvent event = new CloseEvent( RtspMediaReader.this);
                listener.onClose(event);
            }
        }

        // Each resource is nulled after closing, so a repeated close() skips it.
        if (audioCoder != null) {
            audioCoder.close();
            audioCoder = null;
        }

        if (videoCoder != null) {
            videoCoder.close();
            videoCoder = null;
        }

        if (container != null) {
            container.close();
            container = null;
        }
    }

    @Override
    public boolean canAddDynamicStreams() {
        return false;
    }

    @Override
    public int getBufferedImageTypeToGenerate() {
        // 0 matches the decoding task, which never builds a BufferedImage.
        return 0;
    }

    @Override
    public IContainer getContainer() {
        return container;
    }

    @Override
    public void setAddDynamicStreams(boolean addDynamicStreams) {

    }

    @Override
    public void setBufferedImageTypeToGenerate(int bufferedImageType) {

    }

    @Override
    public void setCloseOnEofOnly(boolean closeOnEofOnly) {

    }

    @Override
    public void setQueryMetaData(boolean queryMetaData) {

    }

    @Override
    public boolean willCloseOnEofOnly() {
        return false;
    }

    @Override
    public boolean willQueryMetaData() {
        return false;
    }

    /**
     * Reset Timer
     */
    public void resetTimer(){
        // With -1, the next calculateLatency call takes its else branch and records a new start
        // pair.
        packetStartTimestamp = -1;
        systemStartTimeStamp = -1;
    }

    /**
     * End User Delay 계산
     */
    private long calculateLatency(IVideoPicture picture){
        // Latency is the wall-clock time since the start pair minus the stream time since it. For
        // example, a start picture at 1,000,000 µs seen at 10,000 ms, then a picture at 3,000,000
        // µs seen at 12,500 ms, gives 2500 − 2000 = 500 ms.
        long ret = 0;


        // A picture timestamp earlier than the recorded start resets the baseline and returns 0.
        if(packetStartTimestamp >= 0 && packetStartTimestamp <= picture.getTimeStamp()) {
            // End User 딜레이
            long currTimeMills = System.currentTimeMillis();
            long playTimeMills = currTimeMills - systemStartTimeStamp;

            long streamTimeMills = (picture.getTimeStamp() - packetStartTimestamp) / 1000;

            ret = playTimeMills - streamTimeMills;

            // During the first second of play, a latency below −1000 ms is reported as 0.
            if(playTimeMills < 1000 && ret < -1000) {    // 재생되는 패킷이 음수의 Stream Timestamp를 가지는 등 잘못된 타임 스템프를 가지고 있는 경우
                ret = 0;
            }
        }else{
            packetStartTimestamp = picture.getTimeStamp();
            systemStartTimeStamp = System.currentTimeMillis();
            ret = 0;
        }

        return ret;
    }

    public long getDuration(){
        // Stays -1 until processStreamCoder assigns a video stream.
        return duration;
    }

    public double getTimeStamp() {
        // Stays -1 until the first complete picture; decoding tasks write it from the executor
        // thread.
        return timeStamp;
    }
}

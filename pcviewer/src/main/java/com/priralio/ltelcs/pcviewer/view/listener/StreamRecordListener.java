/*
 * Records a decoded stream into the file named by filePath through a Xuggler IMediaWriter. The
 * constructor adds a video stream sized like the source, with a YUV420P resampler when the source
 * pixel format differs. For paths ending in mp4, mkv or wmv it also adds the audio stream at once;
 * for other paths audio is added when the first sample arrives. Pictures and samples are written
 * with timestamps rebased to the first one seen. close() runs on coder close and on container
 * close, sets shutdown, and flushes and closes the writer, after which every event is ignored.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IAudioResampler;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamRecordListener extends MediaListenerAdapter {

    private final static Logger logger = LoggerFactory.getLogger(StreamRecordListener.class);
    private IVideoResampler pictureResampler = null;
    private IMediaWriter writer;
    private int videoStreamIndex = -1;
    /**
     * -1 means no audio stream yet, 0 or more is the writer's stream, and -2 means audio failed
     * once and is skipped for good.
     */
    private int audioStreamIndex = -1;
    private IStreamCoder audioCoder;
    private IAudioResampler audioResampler = null;
    private String filePath = null;
    /**
     * Never reset, so a closed instance records nothing more.
     */
    private boolean shutdown = false;

    /**
     * -1 until the first picture or sample sets the zero point; close() resets it.
     */
    private long startTimestamp = -1;

    public StreamRecordListener(String filePath, IStreamCoder videoCoder, IStreamCoder audioCoder) {

        this.filePath = filePath;
        writer = ToolFactory.makeWriter(filePath);
        // The video codec is guessed from the file name alone.
        ICodec codec = ICodec.guessEncodingCodec(null, null, filePath,null, ICodec.Type.CODEC_TYPE_VIDEO);
        ICodec.ID codecId = codec.getID();

        // AVI output uses MPEG-2 video whatever codec the name suggests.
        if (filePath.endsWith(".avi")) {
            codecId = ICodec.ID.CODEC_ID_MPEG2VIDEO;
        }

        videoStreamIndex = writer.addVideoStream(0, 0, codecId, videoCoder.getWidth(), videoCoder.getHeight());

        // Same size; only the pixel format changes from the source's to YUV420P, and a null
        // resampler aborts construction.
        if (videoCoder.getPixelType() != IPixelFormat.Type.YUV420P) {
            pictureResampler =  IVideoResampler.make(videoCoder.getWidth(), videoCoder.getHeight(), IPixelFormat.Type.YUV420P,
                    videoCoder.getWidth(), videoCoder.getHeight(), videoCoder.getPixelType());
            if (pictureResampler == null) {
                throw new RuntimeException("could not create color space resampling to YUV420P.");
            }
        }

        this.audioCoder = audioCoder;

        // Only these endings, and only with an audio coder, get audio here; for other paths the
        // stream is added in onAudioSamples.
        if (audioCoder != null && (filePath.endsWith("mp4") || filePath.endsWith("mkv") || filePath.endsWith("wmv"))) {
            logger.info("Initialize AudioStream for '{}'", filePath);
            if (filePath.endsWith(".mkv")) {
                codecId = ICodec.ID.CODEC_ID_AAC;
            }

            if (filePath.endsWith(".mp4")) {
                codecId = ICodec.ID.CODEC_ID_AAC;
            }

            // A null id makes the code below use the addAudioStream overload without a codec id.
            if (filePath.endsWith(".wmv")) {
                codecId= null;
            }

            if (codecId != null) {
                // The audio stream is registered with input index videoStreamIndex + 1, at the
                // source's channel count and sample rate.
                audioStreamIndex = writer.addAudioStream(videoStreamIndex + 1, 0, codecId, audioCoder.getChannels(), audioCoder.getSampleRate());
            } else {
                audioStreamIndex = writer.addAudioStream(videoStreamIndex + 1, 0, audioCoder.getChannels(), audioCoder.getSampleRate());
            }

            // As on the first-sample path, a resampler is made when the encoder lists formats and
            // the input format is not among them.
            ICodec audioCodec = writer.getContainer().getStream(this.audioStreamIndex).getStreamCoder().getCodec();
            if (audioCodec.getNumSupportedAudioSampleFormats() > 0 && !audioCodec.getSupportedAudioSampleFormats().contains(audioCoder.getSampleFormat())) {
                this.audioResampler = IAudioResampler.make(audioCoder.getChannels(), audioCoder.getChannels(), audioCoder.getSampleRate(), audioCoder.getSampleRate(), audioCodec.getSupportedAudioSampleFormat(0), audioCoder.getSampleFormat());
            }

            if (audioResampler != null) {
                // The encoder is set to the resampler's output format, so the converted samples
                // match it.
                writer.getContainer().getStream(this.audioStreamIndex).getStreamCoder().setSampleFormat(audioResampler.getOutputFormat());
            }
        }

    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public void onOpenCoder(final IOpenCoderEvent event) {

    }

    @Override
    public void onVideoPicture(IVideoPictureEvent pictureEvent) {
        try {
            // Events after close() or without a picture are dropped.
            if (shutdown || pictureEvent.getPicture() == null) {
                return;
            }

            IVideoPicture orgPicture = pictureEvent.getPicture();
            IVideoPicture newPicture;


            if (startTimestamp == -1) {
                startTimestamp = pictureEvent.getTimeStamp();
            }

            if (pictureResampler == null) {
                newPicture = orgPicture;
            } else {
                // Resampling fills a new picture, so its timestamp, time base, key-frame flag and
                // completeness are copied from the source for the encoder.
                newPicture = IVideoPicture.make(pictureResampler.getOutputPixelFormat(), pictureResampler.getOutputWidth(), pictureResampler.getOutputHeight());
                pictureResampler.resample(newPicture, orgPicture);

                newPicture.setTimeStamp(orgPicture.getTimeStamp());
                newPicture.setTimeBase(orgPicture.getTimeBase());
                newPicture.setKeyFrame(orgPicture.isKeyFrame());
                newPicture.setComplete(orgPicture.isComplete(), newPicture.getPixelType(), pictureResampler.getOutputWidth(), pictureResampler.getOutputHeight(), orgPicture.getPts());
            }

            // For example, a start of 5000000 and a picture at 5040000 give 40000. Without a
            // resampler this changes the decoded picture itself, since newPicture is the same
            // object.
            newPicture.setTimeStamp(newPicture.getTimeStamp() - startTimestamp);
            // close() may have nulled or closed the writer since the first check.
            if (!shutdown && writer != null && writer.isOpen()) {
                writer.encodeVideo(this.videoStreamIndex, newPicture);
            }
        } catch (Exception e) {
            // A failing frame is logged and dropped; later frames are still tried.
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        try {
            if (shutdown) {
                return;
            }

            IAudioSamples samples = event.getAudioSamples();
            // Without an audio coder the recording has video only.
            if (audioCoder == null) {
                return;
            }

            // The first picture or the first audio sample fixes the zero point, also when the
            // audio stream was added in the constructor.
            if (startTimestamp == -1) {
                startTimestamp = event.getTimeStamp();
            }

            // Taken only while the index is -1; success stores the new index and failure sets -2,
            // so this path is not retried.
            if (this.audioStreamIndex == -1) {
                logger.info("Initialize AudioStream for '{}'", filePath);
                ICodec codec = ICodec.guessEncodingCodec(null, null, filePath,null, ICodec.Type.CODEC_TYPE_AUDIO);
                ICodec.ID codecId = codec.getID();

                // A resampler is made only when the samples' format is absent from the encoder's
                // list; a match with the first listed format or any later one skips it.
                if (codec.getNumSupportedAudioSampleFormats() > 0 && codec.getSupportedAudioSampleFormat(0) != samples.getFormat()) {
                    boolean isSupportedSampleFormat = false;
                    for (IAudioSamples.Format format : codec.getSupportedAudioSampleFormats()) {
                        if (format == samples.getFormat()) {
                            isSupportedSampleFormat = true;
                            break;
                        }
                    }

                    if (!isSupportedSampleFormat) {
                        logger.info(samples.getFormat() + " is not supported sample format for {}. Audio data will resample with {}", filePath.substring(filePath.lastIndexOf(".") + 1), codec.getSupportedAudioSampleFormat(0));
                        this.audioResampler = IAudioResampler.make(audioCoder.getChannels(), audioCoder.getChannels(), audioCoder.getSampleRate(), audioCoder.getSampleRate(), codec.getSupportedAudioSampleFormat(0), audioCoder.getSampleFormat());
                    }
                }

                if (filePath.endsWith(".mkv")) {
                    codecId = ICodec.ID.CODEC_ID_AAC;
                }

                if (filePath.endsWith(".mp4")) {
                    codecId = ICodec.ID.CODEC_ID_AAC;
                }

                if (filePath.endsWith(".wmv")) {
                    codecId= null;
                }

                if (codecId != null) {
                    this.audioStreamIndex = writer.addAudioStream(videoStreamIndex + 1, 0, codecId, audioCoder.getChannels(), audioCoder.getSampleRate());
                } else {
                    this.audioStreamIndex = writer.addAudioStream(videoStreamIndex + 1, 0, audioCoder.getChannels(), audioCoder.getSampleRate());
                }

                if (audioResampler != null) {
                    writer.getContainer().getStream(this.audioStreamIndex).getStreamCoder().setSampleFormat(audioResampler.getOutputFormat());
                }
            } else if (this.audioStreamIndex < 0) {
                return;
            }

            // Audio is rebased like video, so both start at 0 in the file.
            samples.setTimeStamp(samples.getTimeStamp() - startTimestamp);

            IAudioSamples newSamples;
            /*
             * Resample an IAudioSamples object to that which is specified in
             * the encoder
             */
            if (audioResampler != null) {
                // The converted buffer keeps the sample count and channel count and changes only
                // the sample format.
                newSamples = IAudioSamples.make(samples.getNumSamples(), samples.getChannels(), audioResampler.getOutputFormat());
                audioResampler.resample(newSamples, samples, samples.getNumSamples());

            } else
                newSamples = samples;

            /*
             * Encode/write the fixed up samples
             */

            writer.encodeAudio(this.audioStreamIndex, newSamples);

        } catch (Exception e) {
            // -2 makes every later sample return early, so the recording continues without audio.
            this.audioStreamIndex = -2;
            logger.info("'{}' is not supported encoding format with audio.", filePath.substring(filePath.lastIndexOf(".")+1));
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onCloseCoder(ICloseCoderEvent event) {
        close();
    }

    @Override
    public void onClose(final ICloseEvent event) {
        close();
    }

    public void close() {
        try {
            // shutdown is set before the pause, so handlers that start after this point return
            // early.
            shutdown = true;
            startTimestamp = -1;
            // onCloseCoder and onClose both call this; a later call finds writer null and only
            // sets the flags.
            Thread.sleep(50);
            if (writer != null && writer.isOpen()) {
                writer.flush();
                writer.close();
            }
            // Cleared even when the writer was not open.
            writer = null;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}

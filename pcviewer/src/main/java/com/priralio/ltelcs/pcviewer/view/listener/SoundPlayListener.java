/*
 * Plays the audio of a decoded stream through a Xuggler viewer that is made when an audio coder
 * opens. Each unmuted sample packet is copied and handed to a single-thread executor that plays it
 * on the viewer, so playback runs off the calling thread. onClose shuts the executor down and
 * closes the viewer. Audio starts muted.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import com.xuggle.mediatool.IMediaViewer;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.MediaViewer;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundPlayListener extends MediaListenerAdapter {

    private IMediaViewer viewer;

    private ExecutorService listeningExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Samples passed through since the last drop. At 44100 Hz with 1024-sample packets the 87th
     * packet brings it to 89088, which is at least 88200, so that packet is dropped and counting
     * restarts: about one packet per two seconds of audio is skipped.
     */
    private int sampleCnt = 0;

    private boolean mute = true;

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;

        if (mute && !System.getProperty("os.name").contains("Mac")) {
            if(viewer != null && viewer instanceof MediaViewer) {
                ((MediaViewer) viewer).flush();
            }
        }
    }

    @Override
    public void onOpenCoder(IOpenCoderEvent event) {
        IContainer container = event.getSource().getContainer();
        IStream stream = container.getStream(event.getStreamIndex());
        IStreamCoder coder = stream.getStreamCoder();

        // Only audio coders create a viewer; a later audio coder replaces it with a new one
        // without closing the old one.
        if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
            viewer = ToolFactory.makeViewer(IMediaViewer.Mode.AUDIO_VIDEO);
            viewer.onOpenCoder(event);
        }
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        // Muted, or no audio coder opened yet: the packet is dropped without being counted.
        if (mute || viewer == null) {
            return;
        } else {
            sampleCnt+= event.getAudioSamples().getNumSamples();
            if (sampleCnt >=  2 * event.getAudioSamples().getSampleRate()) {
                sampleCnt = 0;
                return;
            }
        }

        // copyReference keeps the samples alive after the event returns. The task plays them on
        // the viewer of this moment and deletes them, and the single thread keeps packets in order.
        final IAudioSamplesEvent cln = new AudioSamplesEvent(event.getSource(), event.getAudioSamples().copyReference(), event.getStreamIndex());
        final IMediaViewer playViewer = viewer;
        listeningExecutor.submit(() ->  {
            playViewer.onAudioSamples(cln);
            cln.getAudioSamples().delete();
        });
    }

    @Override
    public void onClose(ICloseEvent event) {
        // Queued samples still play; then the thread ends.
        listeningExecutor.shutdown();
        if (viewer != null) {
            viewer.onClose(event);
            viewer = null;
        }
    }
}

/*
 * Detects a stalled video stream. Each decoded picture stamps the current time, and a daemon Timer
 * checks the stamp once per second after a five-second start. Once the stamp is older than the
 * configured limit, each listener in the list gets the last picture time and close() stops the
 * timer. A stamp of -1 means not monitoring, so close() and a setter call with -1 both stop
 * detection.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import com.priralio.ltelcs.pcviewer.common.config.PropertiesHelper;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import netscape.javascript.JSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamMonitorListener extends MediaListenerAdapter{
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private List<StreamBrokenListener> streamBrokenListenerList;
    /**
     * Read once at construction; a value that is not an integer makes Integer.parseInt throw, so
     * no instance is created.
     */
    private int packetMonitorLimit = Integer.parseInt(PropertiesHelper.getProperty("player.packet.monitor.limit"));
    private Timer streamCheckScheduler;
    /**
     * Written by the decoding thread and by the timer thread, which also reads it.
     */
    private volatile long lastPacketReceivedTimeMills = -1;

    public void setLastPacketReceivedTimeMills(long lastPacketReceivedTimeMills) {
        this.lastPacketReceivedTimeMills = lastPacketReceivedTimeMills;
    }

    public long getLastPacketReceivedTimeMills() {
        return lastPacketReceivedTimeMills;
    }

    public StreamMonitorListener(List<StreamBrokenListener> streamBrokenListenerList) {
        close();
        logger.info("Initialize stream check scheduler.");
        this.streamBrokenListenerList = streamBrokenListenerList;
        streamCheckScheduler = new Timer(true);
        streamCheckScheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // For example, with a limit of 3000 and the last picture at t ms, listeners fire
                // at the first check after t+3000. The value is read once, as another thread may
                // set it to -1 meanwhile.
                long lastReceivedTimeMills = lastPacketReceivedTimeMills;
                if(lastReceivedTimeMills != -1 && lastReceivedTimeMills + packetMonitorLimit < System.currentTimeMillis()) {
                    logger.info("lastPacketReceivedTimeMills={}", lastReceivedTimeMills);
                    try {
                        Date lastReceivedDate = new Date(lastReceivedTimeMills);
                        if (streamBrokenListenerList != null) {
                            for (StreamBrokenListener streamBrokenListener : streamBrokenListenerList) {
                                streamBrokenListener.onBrokenStream(lastReceivedDate);
                            }
                        }
                        // Cancelling its own timer from inside a run is allowed; if a listener
                        // throws, this line is skipped and the listeners are notified again a
                        // second later.
                        close();
                    } catch (JSException e) {
                        // A JSException from the netscape.javascript bridge is logged only as a
                        // warning.
                        logger.warn(e.getMessage());
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            }
        }, 5000, 1000);
        // The window starts at construction, so if no picture arrives, the first check at 5000 ms
        // fires whenever the limit is below 5000.
        lastPacketReceivedTimeMills = System.currentTimeMillis();
        logger.info("Stream check scheduler initialized.");
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent iVideoPictureEvent) {
        lastPacketReceivedTimeMills = System.currentTimeMillis();
    }

    @Override
    public void onClose(final ICloseEvent event) {
        close();
    }


    public void close() {
        try {
            if (streamCheckScheduler != null) {
                streamCheckScheduler.cancel();
                streamCheckScheduler.purge();
                streamCheckScheduler = null;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        lastPacketReceivedTimeMills = -1;
    }
}

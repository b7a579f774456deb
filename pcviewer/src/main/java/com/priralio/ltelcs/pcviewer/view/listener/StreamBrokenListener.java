/*
 * Callback that receives the time of the last received picture when a stream stalls.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import java.util.Date;

public interface StreamBrokenListener {
    public void onBrokenStream(Date lastReceivedDate);
}

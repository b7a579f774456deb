/*
 * Forwards viewer events from the applet to functions on the hosting page, each by calling
 * JSObjectHelper.call with the applet, a function name and the event's arguments. Mouse clicks are
 * sorted into double clicks and single left clicks before forwarding. setUnLockClick is the only
 * method that acts locally: it clears focus on the video surfaces inside the applet's media frame.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.common.utils.JSObjectHelper;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerEventListener {

  private static final Logger logger = LoggerFactory.getLogger(ViewerEventListener.class);

  /**
   * Applet
   */
  private final PCViewerApplet applet;

  public PCViewerApplet getApplet() {
    return applet;
  }

  public ViewerEventListener(PCViewerApplet applet) {
    this.applet = applet;
  }

  /**
   * 뷰어 최초 시작
   */
  public void onLoadViewer(String mediaId, String resultCode) {
    logger.debug("[S] call onLoadViewer");
    JSObjectHelper.call(applet, "onLoadViewer", mediaId, resultCode);
    logger.debug("[E] call onLoadViewer");
  }

  public void mouseClicked(String mediaId, MouseEvent e) {

    // A click count of exactly 2 goes out as onMouseDoubleClicked; the first click of that pair
    // arrives earlier with count 1 and can still fire onMouseClicked. Single clicks are forwarded
    // only for the left button and only when the applet has a context.
    if (e.getClickCount() == 2) {
      JSObjectHelper.call(applet, "onMouseDoubleClicked", mediaId);
    } else {
      if (SwingUtilities.isLeftMouseButton(e) && getApplet().getAppletContext() != null) {
        JSObjectHelper.call(applet, "onMouseClicked", mediaId);
      }
    }

  }

  public void setUnLockClick() {
    try {
      // Only direct children of the media frame are checked. An exception stops the loop and is
      // logged, so later surfaces keep their focus.
      for (Component component : applet.getMediaFrame().getComponents()) {
        if (component instanceof VideoSurface) {
          VideoSurface videoSurface = (VideoSurface) component;
          videoSurface.setFocused(false);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("{}", e.toString());
    }
  }

  public void onStreamPipeBroken(String mediaId) {
    JSObjectHelper.call(applet, "onStreamPipeBroken", mediaId);
  }

  /**
   * CPU 정보 전달
   */
  public void getCpuModelInfo(String cpuInfo) {
    JSObjectHelper.call(applet, "getCpuModelInfo", cpuInfo);
  }

  /**
   * 메모리 정보 전달
   */
  public void getMemInfo(String memInfo) {
    JSObjectHelper.call(applet, "getMemInfo", memInfo);
  }

  /**
   * 결과 전송
   */
  public void resultCall(String type, String roomId, String message)  {
    JSObjectHelper.call(applet, "resultCall", type, roomId, message);
  }

  public void getLoginResult(boolean result, String message) {

    JSObjectHelper.call(applet, "getLoginResult", result, message);
  }
}

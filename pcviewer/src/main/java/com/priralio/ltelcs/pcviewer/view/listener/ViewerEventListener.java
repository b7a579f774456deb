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
  public void onLoadViewer(String name, String rtspUrl) {
    logger.debug("[S] call onLoadViewer");
    JSObjectHelper.call(applet, "onLoadViewer", name, rtspUrl);
    logger.debug("[E] call onLoadViewer");
  }

  public void mouseClicked(String rtspUrl, MouseEvent e) {

    if (e.getClickCount() == 2) {
      JSObjectHelper.call(applet, "onMouseDoubleClicked", rtspUrl);
    } else {
      if (SwingUtilities.isLeftMouseButton(e) && getApplet().getAppletContext() != null) {
        JSObjectHelper.call(applet, "onMouseClicked", rtspUrl);
      }
    }

  }

  public void setUnLockClick() {
    try {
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

  public void onStreamPipeBroken(String rtspUrl) {
    JSObjectHelper.call(applet, "onStreamPipeBroken", rtspUrl);
  }

  /**
   * CPU 정보 전달
   */
  public void getCpuModelInfo(String cpuInfoJSON) {
    JSObjectHelper.call(applet, "getCpuModelInfo", cpuInfoJSON);
  }

  /**
   * 메모리 정보 전달
   */
  public void getMemInfo(String memInfoJSON) {
    JSObjectHelper.call(applet, "getMemInfo", memInfoJSON);
  }

  /**
   * 결과 전송
   */
  public void resultCall(String isHistory, String featureKey, String imgByte)  {
    JSObjectHelper.call(applet, "resultCall", isHistory, featureKey, imgByte);
  }

  public void getLoginResult(boolean result, String message) {

    JSObjectHelper.call(applet, "getLoginResult", result, message);
  }
}

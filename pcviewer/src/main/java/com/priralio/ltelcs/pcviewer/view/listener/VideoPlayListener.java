package com.priralio.ltelcs.pcviewer.view.listener;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.common.utils.JSObjectHelper;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPlayListener extends MediaListenerAdapter implements Runnable, Closeable {

  private static final Logger logger = LoggerFactory.getLogger(VideoPlayListener.class);

  // 디코더 스레드가 넣고 재생 스레드가 꺼내므로 스레드 안전한 큐를 쓴다
  private ConcurrentLinkedDeque<BufferedImage> queue;

  private volatile boolean shouldBeClosed = false;

  private VideoSurface videoSurface;

  private boolean useThreadModel = true;

  // 영상 디코딩을 위한 객체
  private IConverter imageConverter = null;

  /**
   * 시간 체크를 위한 변수
   */
  long sumImagePTS = 0;
  long lastImagePts = -1;

  private int imgDecodeTerm = 100000;

  private boolean isPause = false;

  public void setPause(boolean pause) {
    isPause = pause;
  }

  public VideoPlayListener(VideoSurface videoSurface, boolean useThreadModel, int term) {

    /**
     * 이미지 추출 간격
     */
    imgDecodeTerm = term * 1000;

    if (useThreadModel) {
      queue = new ConcurrentLinkedDeque<>();
    }

    this.videoSurface = videoSurface;
    this.useThreadModel = useThreadModel;
  }

  public void onOpenCoder(IOpenCoderEvent event) {
    IContainer container = event.getSource().getContainer();
    IStream stream = container.getStream(event.getStreamIndex());
    IStreamCoder coder = stream.getStreamCoder();

    if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
      open(coder);
    }
  }

  private void open(IStreamCoder videoCoder){

    if (videoCoder != null && videoCoder.getWidth() > 0 && videoCoder.getHeight() > 0)
    {
      videoSurface.setVisibleRect(new Rectangle(0, 0, videoCoder.getWidth(), videoCoder.getHeight()));
    }
    else
    {
      videoSurface.setVisibleRect(null);
    }

    if(useThreadModel){
      Thread t = new Thread(this);
      t.start();
    }
  }

  public void onVideoPicture(IVideoPictureEvent event) {
    if (imageConverter == null) {
      imageConverter = ConverterFactory.createConverter("XUGGLER-BGR-24", event.getPicture());
    }

    BufferedImage bufImage;

    if(useThreadModel){

      /**
       * 포즈 중지 상태일 때
       */
      if (isPause) {

        isPause = false;
        lastImagePts = -1;

        /**
         * 방송 재개 상태를 UI로 전송
         */
        JSObjectHelper.call(PCViewerApplet.pcViewerApplet, "onResumeViewer");
      }
      /**
       * 전송 간격이 0인 경우 : 모든 프레임 추출
       */
      if (imgDecodeTerm == 0) {
        bufImage = imageConverter.toImage(event.getPicture());
        queue.add(bufImage);
      } else {

        long currentImagePts = event.getPicture().getPts();

        /* 초기값인 경우, 전송 간격 이상 값을 추가함*/
        if (lastImagePts == -1) {
          sumImagePTS = imgDecodeTerm;

          // 이전 이미지 PTS와의 차이를 구하여 이미지 전송 판단
        } else {

          // 이전 이미지 PTS와의 차이
          long tmpTime = currentImagePts - lastImagePts;

          // 전송 간격 유효 값인 경우 추가 (전송 간격 이상이면 전송 간격 만큼만 추가)
          if (tmpTime > 0) {
            sumImagePTS += Math.min(tmpTime, imgDecodeTerm);
          }
        }

        // 이전 이미지 PTS 업데이트
        lastImagePts = currentImagePts;

        // 이미지 추출 판단
        if (sumImagePTS >= imgDecodeTerm) {
          // 디코딩(이미지 추출) 간격 만큼 값 감소
          sumImagePTS -= imgDecodeTerm;
          bufImage = imageConverter.toImage(event.getPicture());
          // 큐(Queue)에 화면 전송을 위한 이미지 추가
          queue.add(bufImage);
        }
      }
    } else {
      bufImage = imageConverter.toImage(event.getPicture());
      playInternal(bufImage);
    }
  }

  public void onCloseCoder(ICloseCoderEvent event) {
    try {
      close();
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  public void onClose(ICloseEvent event) {
    try {
      close();
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
    }
  }

  public void close() throws IOException {
    if(useThreadModel){
      shouldBeClosed = true;
    }
    videoSurface.drawImage(null);
  }

  private void playInternal(BufferedImage bufferedImage){
    // 이미지 화면 전송
    videoSurface.drawImage(bufferedImage);
  }

  public void run() {
    while (!shouldBeClosed) {
      try {
        if (queue.isEmpty()) {
          Thread.sleep(10);
        } else {
          // 큐에 화면 전송을 위한 이미지가 추가 되었다면 수행
          BufferedImage picture = queue.poll();

          if (picture != null) {
            playInternal(picture);
          }
        }
      } catch (Exception e) {
        logger.error(e.getMessage());
      }
    }
  }
}

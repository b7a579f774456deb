package com.priralio.ltelcs.pcviewer.view.thread;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.common.utils.ImageUtil;
import com.priralio.ltelcs.pcviewer.common.utils.JSObjectHelper;
import com.priralio.ltelcs.pcviewer.common.utils.constants.SocketConst;
import com.priralio.ltelcs.pcviewer.domain.ar.ArMemoHistory;
import com.priralio.ltelcs.pcviewer.domain.ar.ImageInfo;
import com.priralio.ltelcs.pcviewer.domain.ar.VodArMemo;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 소켓 채널로 수신한 패킷을 처리하는 스레드.
 */
public class SocketThread implements Runnable {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  SocketChannel socketChannel;

  PCViewerApplet pcViewerApplet;

  private ArMemoHistory arMemoHistory;

  public SocketThread(SocketChannel socketChannel) {
    this.socketChannel = socketChannel;
  }

  public SocketThread(PCViewerApplet pcViewerApplet, SocketChannel socketChannel) {
    this.pcViewerApplet = pcViewerApplet;
    this.socketChannel = socketChannel;

  }

  // SocketProcess가 보내는 가장 큰 프레임(헤더 22 + 데이터 헤더 86 + 데이터 1MB)이 들어가는 크기
  private static final int READ_BUFF_SIZE = SocketConst.HEADER_SIZE + SocketConst.DATA_HEADER_SIZE + SocketConst.MAX_BODY_SIZE;

  byte[] readBuff = new byte[READ_BUFF_SIZE];
  int pos = 0;

  // 데이터 전송 여부
  private boolean isFirstPacket = true;
  // totalLen에 전송된 데이터 복사를 위해 현재 복사된 pos를 지시
  byte[] recvDataBytes;
  int recvBytePos = 0;

  /**
   * AR 이력 등록을 위한 AR 개수
   */
  private int arCnt = 0;

  /**
   * AR 이력 등록(정합성 데이터 처리)
   * method 호출용
   */
  private int totalArCnt = 0;

  /**
   * AR메모 개수 설정
   */
  public void setArCnt(int arCnt) {
    this.arCnt = arCnt;
    this.totalArCnt = arCnt;
  }

  /**
   * VOD 데이터 판단
   */
  private boolean isVodData = false;
  private VodArMemo vodArMemo;

  public void setVodData(boolean vodData) {
    isVodData = vodData;
  }

  /**
   * VOD AR 메모 개수
   */
  private int vodArCnt = 0;

  public void setVodArCnt(int vodArCnt) {
    this.vodArCnt = vodArCnt;
  }

  /**
   * 데이터 분할 전송일 때 최초 패킷 판별
   */
  private boolean isFirstAfterRecvCommand = false;

  public void setFirstAfterRecvCommand(boolean firstAfterRecvCommand) {
    isFirstAfterRecvCommand = firstAfterRecvCommand;
  }

  volatile boolean isClose = false;

  FileOutputStream output;

  @Override
  public void run() {

    while (!isClose) {
      try {
        if (receiveMessage() == -1) {
          Thread.sleep(500);
        }
      } catch (ClosedChannelException | SocketException | InterruptedException e) {
        // 채널이 닫히거나 끊기면 수신 종료
        logger.error("{}", e.toString());
        break;
      } catch (Exception e) {
        // 잘못된 패킷: 버퍼와 분할 수신 상태를 초기화하고 계속 수신
        e.printStackTrace();
        logger.error("{}", e.toString());

        readBuff = new byte[READ_BUFF_SIZE];
        pos = 0;
        isFirstPacket = true;
        recvBytePos = 0;
        logger.error("Error. Init readBuff");
      }
    }
    logger.debug("Stop SocketThread");
  }

  public void close() {
    isClose = true;
  }

  public int receiveMessage() throws Exception {

    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(readBuff.length - pos);

    int len = socketChannel.read(byteBuffer);
    if(len == -1){
      return len;
    }
    System.out.println("s receiveMessage   len=" + len);

    byte[] tmpReadBuff = new byte[byteBuffer.position()];

    byteBuffer.flip();
    byteBuffer.get(tmpReadBuff);
    System.arraycopy(tmpReadBuff, 0, readBuff, pos, tmpReadBuff.length);
    pos += tmpReadBuff.length;

    while (pos > SocketConst.HEADER_SIZE) {

      int bodySize = Integer.parseInt(getStringFromByteArray(readBuff, 13, 8));
      if (bodySize < 0 || bodySize > readBuff.length - SocketConst.HEADER_SIZE) {
        throw new IOException("Invalid body size: " + bodySize);
      }

      int packetSize = SocketConst.HEADER_SIZE + bodySize;

      // 패킷을 만족하지 못하는 상태일 때
      if (pos < packetSize) {
        break;
      }

      // 요청
      boolean isRequest = true;

      // 현재 패킷 정보 복사
      byte[] packet = new byte[packetSize];
      System.arraycopy(readBuff, 0, packet, 0, packet.length);

      // header 분리
      byte[] header = new byte[SocketConst.HEADER_SIZE];
      System.arraycopy(readBuff, 0, header, 0, SocketConst.HEADER_SIZE);

      // dataHeader 분리
      byte[] dataHeader = new byte[SocketConst.DATA_HEADER_SIZE];
      System.arraycopy(readBuff, SocketConst.HEADER_SIZE, dataHeader, 0, SocketConst.DATA_HEADER_SIZE);

      // 요청/응답 구분
      String reqType = getStringFromByteArray(header, 4, 1);
      if ("2".equals(reqType)) {
        isRequest = false;
      }

      // command 분리
      String command = getStringFromByteArray(header, 5, 4);

      logger.error("command={}", command);

      byte[] dataBody = null;

      if ("A250".equals(command) && isRequest) {
        if (packetSize < SocketConst.HEADER_SIZE + SocketConst.DATA_HEADER_SIZE) {
          throw new IOException("Invalid packet size: " + packetSize);
        }
        // dataBody 분리
        dataBody = new byte[packetSize - SocketConst.HEADER_SIZE - SocketConst.DATA_HEADER_SIZE];
        System.arraycopy(readBuff, SocketConst.HEADER_SIZE + SocketConst.DATA_HEADER_SIZE, dataBody, 0, dataBody.length);
      }

      // 복사한 만큼 데이터를 감소 후, 남은 데이터를 새로운 버퍼로 복사
      // - buffer, pos 초기화
      pos -= packetSize;
      byte[] tmp = new byte[READ_BUFF_SIZE];
      System.arraycopy(readBuff, packetSize, tmp, 0, pos);
      readBuff = tmp;

      // 요청 또는 응답에 대한 헤더인지 체크
      if (!checkHeader(header)) {
        logger.info("Drop packet. header={}", new String(header));
        continue;
      }

      if (!isRequest) {
        // response packet log
        logger.info("response packet. header={}, dataHeader={}", new String(header), new String(dataHeader));
        JSObjectHelper.call(pcViewerApplet, "recvFromApplet", String.format("[debug] res. header=%s, dataHeader=%s", new String(header), new String(dataHeader)));
        continue;
      }

      JSObjectHelper.call(pcViewerApplet, "recvFromApplet", String.format("[debug] req. header=%s, dataHeader=%s", new String(header), new String(dataHeader)));

      switch (command) {
        case "A250":
          logger.debug("{}", new String(dataHeader));

          // data type 분리 시작
          String dataType = getStringFromByteArray(dataHeader, 1, 2);
          // data type 분리 end

          // flag 분리 시작
          String flag = getStringFromByteArray(dataHeader, 3, 1);
          // flag 분리 end

          // key 분리 시작
          String key = getStringFromByteArray(dataHeader, 4, 16);
          // key 분리 end

          // total 분리 시작
          int totalLen = Integer.parseInt(getStringFromByteArray(dataHeader, 20, 8));
          // total 분리 end

          // length 분리 시작
          int dataLen = Integer.parseInt(getStringFromByteArray(dataHeader, 28, 8));
          // length 분리 end

          if (totalLen < 0 || dataLen < 0 || dataLen > dataBody.length) {
            throw new IOException("Invalid data length. totalLen=" + totalLen + ", dataLen=" + dataLen);
          }

          // source 분리 시작
          String source = getStringFromByteArray(dataHeader, 36, 20);
          // source 분리 end

          // dest 분리 시작
          String dest = getStringFromByteArray(dataHeader, 56, 30);
          // dest 분리 end

          logger.debug("dataType={}, flag={}, key={}, totalLen={}, dataLen={}, source={}, dest={}", dataType, flag, key, totalLen, dataLen, source, dest);

          /**
           * 이력 등록인 경우 추적 처리를 하지 않음.
           */
          boolean isHistory = (arCnt > 0);

          switch (dataType) {
            case "01":
              // 학습 데이터 시작
              logger.info("학습 데이터");

              /**
               * 첫 데이터 수신
               */
              if (isFirstPacket) {

                if(pcViewerApplet.isDebugMode()){
                  output = new FileOutputStream(pcViewerApplet.getPrefixDebug() + "/recv/learn_" + System.currentTimeMillis());
                }

                // 첫 데이터 수신 여부 업데이트
                isFirstPacket = false;
                // 이전 데이터 제거
                pcViewerApplet.getLearnModel().setLearnData(null);
                // 시작 위치 설정
                recvDataBytes = new byte[totalLen];
              }

              if(pcViewerApplet.isDebugMode()){
                output.write(dataBody);
              }

              // 학습 데이터 업데이트
              appendRecvData(dataBody, dataLen);
              // 위치 이동
              recvBytePos += dataLen;

              /**
               * 수신 데이터가 마지막 패킷인 경우
               */
              if ("0".equals(flag)) {

                if(pcViewerApplet.isDebugMode()){
                  output.close();
                }
                // 수신받은 데이터를 적용
                pcViewerApplet.getLearnModel().setLearnData(recvDataBytes);

                // 전송의 편의성을 위해 상태 데이터 초기화
                recvBytePos = 0;
                isFirstPacket = true;

                /**
                 * VOD 데이터인 경우
                 */
                if (isVodData) {
                  logger.info("VOD DATA");

                  vodArMemo = new VodArMemo();
                  vodArMemo.setFeatureKey(key.trim());
                  vodArMemo.setLearnData(recvDataBytes);

                } else {

                  arMemoHistory = new ArMemoHistory();
                  arMemoHistory.setFeatureKey(key.trim());
                  arMemoHistory.setLearnData(recvDataBytes);

                  logger.info("학습 데이터 전달 완료. isHistory={}", isHistory);

                  /* 이력 등록이 아닌 경우(새로 생성) 추적 프로세스 시작 */
                  if (!isHistory) {
                    pcViewerApplet.startTrackingProcess();
                  }
                }
              }
              continue;

            case "02":
              // 좌표 데이터 처리 시작
              logger.info("좌표 데이터");

              /**
               * 첫 데이터 수신
               */
              if (isFirstPacket) {
                // 첫 데이터 수신 여부 업데이트
                isFirstPacket = false;

                // 시작 위치 설정
                recvDataBytes = new byte[totalLen];
              }

              // 좌표 데이터 업데이트
              appendRecvData(dataBody, dataLen);
              // 위치 이동
              recvBytePos += dataLen;

              /**
               * 수신 데이터가 마지막 패킷인 경우
               */
              if ("0".equals(flag)) {

                String posStr = new String(recvDataBytes, "utf-8");
                logger.debug("posStr={}", posStr);
                logger.debug("posReplacedStr={}", posStr);

                // 이력 저장이 아닌 경우 화면에 그려준다.
                if (!isHistory) {
                  pcViewerApplet.setPosInfo(posStr);
                }

                // 전송의 편의성을 위해 상태 데이터 초기화
                recvBytePos = 0;
                isFirstPacket = true;

                /**
                 * VOD 데이터인 경우
                 */
                if (isVodData) {
                  logger.info("VOD DATA");

                  vodArMemo.setPosData(posStr);

                } else {

                  arMemoHistory.setPosData(posStr);

                  // 현재 데이터에 좌표 데이터 추가
                  if (isHistory) {
                    pcViewerApplet.getArMemoHistoryList().push(totalArCnt - arCnt, arMemoHistory);
                  } else {
                    pcViewerApplet.getArMemoHistoryList().push(arMemoHistory);
                  }

                  logger.info("좌표 데이터 전달 완료");
                }
              }
              continue;

            case "03":
              // 원본 이미지 처리 시작
              logger.info("원본 이미지 데이터");

              /**
               * 첫 데이터 수신
               */
              if (isFirstPacket) {
                // 첫 데이터 수신 여부 업데이트
                isFirstPacket = false;

                // 시작 위치 설정
                recvDataBytes = new byte[totalLen];
              }

              // 원본 이미지 데이터 업데이트
              appendRecvData(dataBody, dataLen);
              // 위치 이동
              recvBytePos += dataLen;

              /**
               * 수신 데이터가 마지막 패킷인 경우
               */
              if ("0".equals(flag)) {

                // 전송의 편의성을 위해 상태 데이터 초기화
                recvBytePos = 0;
                isFirstPacket = true;

                /**
                 * VOD 데이터인 경우
                 */
                if (isVodData) {
                  logger.info("VOD DATA");

                  BufferedImage bufferedImage = ImageUtil.createImageFromBytes(recvDataBytes);
                  ImageInfo imageInfo = new ImageInfo(ImageUtil.convertBufferedImage2RGB(bufferedImage), bufferedImage.getWidth(), bufferedImage.getHeight());
                  vodArMemo.setImageInfo(imageInfo);

                  vodArCnt--;

                  /**
                   * 해시맵에 Vod 상태 업데이트
                   * key : vod feature key
                   */
                  logger.debug("insertFeatureKey={}", vodArMemo.getFeatureKey());
                  pcViewerApplet.getVodArMemoHashMap().put(vodArMemo.getFeatureKey(), vodArMemo);

                  if (vodArCnt <= 0) {

                    // VOD 메모 수신 완료 시 영상 자동 시작
                    JSObjectHelper.call(pcViewerApplet, "autoStartVideo");
                    isVodData = false;
                  }

                } else {
                  logger.info("####################### 원본 데이터 전송 완료 ##########################");

                  if(pcViewerApplet.isDebugMode()){
                    try (FileOutputStream fos = new FileOutputStream(pcViewerApplet.getPrefixDebug() + "/historyIamge/" + System.currentTimeMillis() + "_historyImage.jpg")) {
                      fos.write(recvDataBytes);
                    }
                  }

                  String base64bytes = Base64.getEncoder().encodeToString(recvDataBytes);
                  BufferedImage bufferedImage = ImageUtil.createImageFromBytes(recvDataBytes);
                  ImageInfo imageInfo = new ImageInfo(ImageUtil.convertBufferedImage2RGB(bufferedImage), bufferedImage.getWidth(), bufferedImage.getHeight());
                  imageInfo.setBufferedImage(bufferedImage);
                  imageInfo.setBufferedImageBytes(recvDataBytes);

                  int selectIndex = isHistory ? totalArCnt - arCnt : (pcViewerApplet.getArMemoHistoryList().getHistoryList().size() - 1);

                  // 현재 데이터에 원본 이미지 정보 추가
                  pcViewerApplet.getArMemoHistoryList().getHistoryList().get(selectIndex).setImgData("data:image/jpg;base64, " + base64bytes);
                  pcViewerApplet.getArMemoHistoryList().getHistoryList().get(selectIndex).setImageInfo(imageInfo);

                  if (isHistory) {
                    /**
                     * 이력 등록 중간에는 History List로 데이터를 변경하지 않음.
                     */
                    if (arCnt == 1) {
                      pcViewerApplet.getHistoryList();
                    }
                  } else {
                    pcViewerApplet.setLastBufferedImage(bufferedImage);
                  }

                  arCnt--;

                  if (arCnt < 0) {
                    arCnt = 0;
                  }
                }
              }
              continue;

            default:
              logger.info("dataType={}. method call", dataType);
              break;
          }
          break;

        default:
          logger.error("what?! command={}", command);
          logger.error("packet={}", new String(packet));
          continue;
      }
    }
    System.out.println("pos=" + pos);
    System.out.println("e receiveMessage");
    return len;
  }

  private void appendRecvData(byte[] body, int dataLen) throws IOException {
    if (recvDataBytes == null || dataLen > recvDataBytes.length - recvBytePos) {
      throw new IOException("Data exceeds total length. recvBytePos=" + recvBytePos + ", dataLen=" + dataLen);
    }
    System.arraycopy(body, 0, recvDataBytes, recvBytePos, dataLen);
  }

  private String getStringFromByteArray(byte[] src, int srcPos, int length) {
    byte[] destBytes = new byte[length];
    System.arraycopy(src, srcPos, destBytes, 0, length);
    return new String(destBytes);
  }

  /**
   * 요청, 응답에 대한 헤더인지 체크
   * true : 요청, 응답
   * false : 요청, 응답 X
   */
  private boolean checkHeader(byte[] header) {
    // prefix 분리 시작
    String prefix = getStringFromByteArray(header, 0, 2);
    // prefix 분리 end

    // version 분리 시작
    String version = getStringFromByteArray(header, 2, 2);
    // version 분리 end

    // request type 분리 시작
    String reqType = getStringFromByteArray(header, 4, 1);
    // request type 분리 end

    // result code 분리 시작
    String resultCode = getStringFromByteArray(header, 9, 4);
    // result code 분리 end

    logger.debug("checkHeader. prefix={}, version={}, reqType={}, resultCode={}", prefix, version, reqType, resultCode);

    if (!"TA".equals(prefix)) {
      return false;
    }

    if (!"02".equals(version)) {
      return false;
    }

    if (!"0000".equals(resultCode)) {
      return false;
    }

    return true;
  }
}

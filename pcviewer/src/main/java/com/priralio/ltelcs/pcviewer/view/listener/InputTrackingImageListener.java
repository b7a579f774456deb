/*
 * Drives AR tracking from the live video and keeps the drawn annotations attached to it. The
 * constructor starts a daemon Timer. After one second, and then every term milliseconds, it takes
 * a frame from the VideoSurface, feeds its RGB data to ARDrawing with a rising frame index, and
 * reads back a 3x3 transform and a status. While posInfoList is set, a status of 0 copies each
 * PosInfo with its points mapped through that transform and hands the copies to the VideoSurface,
 * and any other status gives the surface null. close(), which onClose also runs, stops the timer
 * and sets isEnd.
 */
package com.priralio.ltelcs.pcviewer.view.listener;

import com.priralio.ltelcs.pcviewer.PCViewerApplet;
import com.priralio.ltelcs.pcviewer.common.utils.ImageUtil;
import com.priralio.ltelcs.pcviewer.common.utils.MathUtil;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosInfo;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;
import com.lanvovia.ardrawing.ARDrawing;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.event.ICloseEvent;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 주기적으로 영상 프레임을 AR 트래킹에 입력하고 그리기 좌표를 변환
 */
public class InputTrackingImageListener extends MediaListenerAdapter {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Created in the constructor and set to null by close(); a closed instance is not restarted.
     */
    private Timer inputImageTimer;
    /**
     * Frame counter passed to inputTrackingImage, incremented once per timer run.
     */
    private int imageIndex = 0;

    /**
     * Read afresh on every run, so setPosInfoList takes effect at the next tick; while it is null
     * a run only logs and leaves the surface as it was.
     */
    private List<PosInfo> posInfoList;

    public void setPosInfoList(List<PosInfo> posInfoList) {
        this.posInfoList = posInfoList;
    }

    /**
     * True before the constructor starts the timer and again after close(), which decides whether
     * a finished run publishes or clears.
     */
    boolean isEnd = true;

    private boolean isSaveImage = false;
    private int saveCnt = 0;
    private String folderNm = null;
    /**
     * The running schedule keeps the term argument given to the constructor, so calling setTerm
     * later does not change the period.
     */
    private int term = 200;

    public void setTerm(int term) {
        this.term = term;
    }

    public void setSaveImage(boolean saveImage) {
        isSaveImage = saveImage;
    }

    public InputTrackingImageListener(final PCViewerApplet pcViewerApplet, final VideoSurface videoSurface, final ARDrawing arDrawing, List<PosInfo> posInfos, int term) {
        close();
        logger.info("Initialize stream check scheduler.");
        isEnd = false;
        this.posInfoList = posInfos;
        this.term = term;
        // Daemon thread, so the timer does not keep the JVM alive.
        inputImageTimer = new Timer(true);
        inputImageTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                BufferedImage bufferedImage = videoSurface.getImage4Tracking();

                // imageIndex here is the field; the local array of the same name declared below
                // shadows it only after this line.
                int result = arDrawing.inputTrackingImage(ImageUtil.convertBufferedImage2RGB(bufferedImage), bufferedImage.getWidth(), bufferedImage.getHeight(), 1, imageIndex++);

                if(result != 0) {
                    logger.debug("inputTrackingImage result={}", result);
                }

                // Fresh output arrays each run, filled by getTrackingResult; this one matrix array
                // is then set on every PosInfo produced in this run.
                float[] transformMatrix3x3 = new float[9];
                int[] millis = new int[1];
                int[] imageIndex = new int[1];
                result = arDrawing.getTrackingResult(transformMatrix3x3, millis, imageIndex);

                // 디버그: 입력 영상과 결과 행렬 저장 (추적 실패 시 학습 데이터도 저장)
                if (isSaveImage) {
                    // The folder name is fixed on the first saved frame and reused, while saveCnt
                    // numbers the files 0, 1, 2 and so on inside it.
                    if (folderNm == null) {
                        folderNm = String.valueOf(System.currentTimeMillis());
                    }
                    String fileNm = String.valueOf(saveCnt++);
                    pcViewerApplet.setFile(bufferedImage, folderNm, fileNm);
                    pcViewerApplet.printMatrix(folderNm, fileNm, transformMatrix3x3, result);
                    if (result != 0) {
                        pcViewerApplet.setFile(bufferedImage);
                    }
                }

                if (posInfoList != null) {
                    if (result == 0) {
                        List<PosInfo> resultList = new ArrayList<>();
                        for (PosInfo items : posInfoList) {
                            PosInfo resultPosInfo = new PosInfo();
                            resultPosInfo.setColor(items.getColor());
                            resultPosInfo.setType(items.getType());
                            resultPosInfo.setText(items.getText());
                            resultPosInfo.setStrokeWidth(items.getStrokeWidth());
                            List<HashMap<String, Object>> rList = new ArrayList<>();
                            // A text item becomes one anchor at the bottom centre of its box: for
                            // start (10, 20) and end (30, 40), x = (10 + 30) / 2 = 20, y = 40,
                            // width 20 and height 20. It needs at least two points whose x and y
                            // are Integer values, or get or the cast throws.
                            if ("text".equals(items.getType())) {
                                HashMap<String, Object> tmp = new HashMap<>();
                                HashMap<String, Object> startPoint = items.getPosList().get(0);
                                HashMap<String, Object> endPoint = items.getPosList().get(1);
                                int x = ((int) startPoint.get("x") + (int) endPoint.get("x")) / 2;
                                int y = (int) endPoint.get("y");

                                // testX and testY keep the start point unprojected.
                                tmp.put("testX", startPoint.get("x"));
                                tmp.put("testY", startPoint.get("y"));

                                int z = 1;

                                // 3x3 변환 행렬로 동차 좌표 투영
                                float rz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];
                                // Dividing by rz maps back from homogeneous coordinates: with the
                                // identity matrix (20, 40) gives rz = 1 and stays (20, 40), and
                                // with element 2 set to 5 it becomes (25, 40). An rz of 0 gives
                                // infinite or NaN floats, which the int casts below turn into
                                // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
                                float rx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rz;
                                float ry = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rz;

                                tmp.put("x", (int) rx);
                                tmp.put("y", (int) ry);

                                tmp.put("width", Math.abs((int) startPoint.get("x") - (int) endPoint.get("x")));
                                tmp.put("height", Math.abs((int) startPoint.get("y") - (int) endPoint.get("y")));

                                x = (int) endPoint.get("x");
                                y = (int) endPoint.get("y");

                                // The end point is projected the same way so the angle follows the
                                // transformed box; the value MathUtil.getRotation returns for the
                                // anchor and this point is stored under "radius".
                                float rbz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];
                                float rbx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rbz;
                                float rby = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rbz;

                                double radius = MathUtil.getRotation(rx, ry, rbx, rby);
                                tmp.put("radius", radius);
                                rList.add(tmp);
                            } else {
                                // Shapes other than text map each point on its own, keeping their
                                // order and count.
                                for (HashMap<String, Object> item : items.getPosList()) {
                                    int x = (int) item.get("x");
                                    int y = (int) item.get("y");
                                    int z = 1;

                                    float rz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];
                                    float rx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rz;
                                    float ry = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rz;

                                    HashMap<String, Object> tmp = new HashMap<>();
                                    tmp.put("x", (int) rx);
                                    tmp.put("y", (int) ry);
                                    rList.add(tmp);
                                }
                            }

                            resultPosInfo.setTransformMatrix3x3(transformMatrix3x3);

                            resultPosInfo.setPosList(rList);
                            resultList.add(resultPosInfo);
                        }
                        // Checked only after all mapping; if close() has run by then, the surface
                        // is cleared instead of receiving these positions.
                        if(!isEnd) {
                            videoSurface.setPosInfoList(resultList);
                        } else {
                            videoSurface.setPosInfoList(null);
                        }
                    } else {
                        // A non-zero status hides the drawings until a later run tracks
                        // successfully again.
                        logger.error("result={}", result);
                        videoSurface.setPosInfoList(null);
                    }

                } else {
                    logger.info("posInfoList is null");
                }
            }
        }, 1000, term);
        logger.info("Stream check scheduler initialized.");
    }

    @Override
    public void onClose(final ICloseEvent event) {
        close();
    }


    /**
     * cancel stops further runs but lets a run already in progress finish; nulling the field makes
     * a second call only set isEnd.
     */
    public void close() {
        isEnd = true;
        try {
            if (inputImageTimer != null) {
                inputImageTimer.cancel();
                inputImageTimer.purge();
                inputImageTimer = null;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

}

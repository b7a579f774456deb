/*
 * Embeds a resizable grid of WebRTC video viewers in a page and exposes methods the page calls,
 * most of which run inside AccessController.doPrivileged and return a JSON string built by
 * AppletResultUtils. Each viewer is a MediaController kept in mediaControllerMap by media id and
 * started on a single background executor, so the surface size and the deferred tracking flags are
 * filled in later and replayed once a player has finished starting. Alongside the viewers the
 * class drives a native AR drawing library: getLearnableImage picks a frame, setPosInfo turns
 * drawn shapes into point lists, learn trains on both, and startTrackingProcess loads the learned
 * bytes and starts tracking. sendToApplet dispatches socket commands that upload learned data,
 * replay history entries and switch frame feeding on or off. State passes between these calls
 * through the AR memo history, learnModel and the static imageInfo.
 */
package com.priralio.ltelcs.pcviewer;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priralio.ltelcs.pcviewer.common.applet.jsobject.AppletResultConst;
import com.priralio.ltelcs.pcviewer.common.applet.jsobject.AppletResultUtils;
import com.priralio.ltelcs.pcviewer.common.utils.ImageUtil;
import com.priralio.ltelcs.pcviewer.common.utils.JSObjectHelper;
import com.priralio.ltelcs.pcviewer.common.utils.MathUtil;
import com.priralio.ltelcs.pcviewer.controller.MediaController;
import com.priralio.ltelcs.pcviewer.domain.ar.ArMemoHistory;
import com.priralio.ltelcs.pcviewer.domain.ar.ArMemoHistoryList;
import com.priralio.ltelcs.pcviewer.domain.ar.ImageInfo;
import com.priralio.ltelcs.pcviewer.domain.ar.VodArMemo;
import com.priralio.ltelcs.pcviewer.domain.canvas.PointInfo;
import com.priralio.ltelcs.pcviewer.domain.canvas.PointModel;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosDataInfo;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosInfo;
import com.priralio.ltelcs.pcviewer.domain.viewer.MediaVo;
import com.priralio.ltelcs.pcviewer.model.CameraInfoModel;
import com.priralio.ltelcs.pcviewer.model.LearnModel;
import com.priralio.ltelcs.pcviewer.model.Send2AppletModel;
import com.priralio.ltelcs.pcviewer.view.component.MediaFrame;
import com.priralio.ltelcs.pcviewer.view.component.VideoSurface;
import com.priralio.ltelcs.pcviewer.view.listener.ViewerEventListener;
import com.priralio.ltelcs.pcviewer.view.thread.SocketThread;
import com.priralio.wcp.call.CallManager;
import com.priralio.wcp.call.CallManagerListener;
import com.priralio.wcp.connection.ConnectionManager;
import com.priralio.wcp.connection.ConnectionManagerListener;
import com.lanvovia.ardrawing.ARDrawing;
import com.sun.management.OperatingSystemMXBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.webrtc.MediaStream;

/**
 * Applet whose public methods form the bridge the page calls. The lifecycle is init to build the
 * grid and prepare the AR library, start to add media from parameters, then stop and destroy to
 * tear tracking, the native library and the players down.
 */
public class PCViewerApplet extends JApplet {

	private static final long serialVersionUID = -4865979434120623654L;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Set by init to the most recent instance, so code without a reference can reach the applet; a
	 * second applet in the same class loader replaces it.
	 */
	public static PCViewerApplet pcViewerApplet;

	// mediaId - MediaController Map
	private Map<String, MediaController> mediaControllerMap = new HashMap<>();

	/**
	 * Returns the live map rather than a copy, so a caller that adds or removes entries changes
	 * what every method of this class sees.
	 */
	public Map<String, MediaController> getMediaControllerMap() {
		return mediaControllerMap;
	}

	/**
	 * True while the native tracker holds a trackable. It is set on success by startTracking,
	 * startTrackingProcess and getMatrix, and cleared on tracker failures, by removeMedia and by
	 * stopTrackingProcess. getLearnableImage reads it to decide whether to keep posInfoList.
	 */
	boolean isTracking = false;
	private MediaFrame mediaFrame;
	/**
	 * Single worker thread, so player start tasks from addMedia run one at a time, in submission
	 * order, off the caller's thread.
	 */
	private ExecutorService initExecutor = Executors.newSingleThreadExecutor(); 
	
	/**
	 * Native AR drawing handle used by every learn, track and destroy call below.
	 */
	ARDrawing arDrawing;
	/**
	 * Frame index passed to inputTrackingImage; it goes up after each call and is not reset here.
	 */
	int imgIndex = 0;

	/**
	 * Size of the most recently started video surface, written by the addMedia start task. Both
	 * zero means no player has finished starting, which makes setPosInfo defer its work.
	 */
	private int width;
	private int height;
	/**
	 * Shapes from setPosInfo as point lists in surface coordinates. learn reads them, the tracking
	 * feeder receives them, and getLearnableImage sets the field to null when not tracking, so
	 * learn needs a setPosInfo call after an image is picked.
	 */
	private List<PosInfo> posInfoList;
	private List<PointModel> pointModels;
	/**
	 * Parsed setPosInfo payload; learn serializes it back to JSON and keeps those bytes as the
	 * stroke data that B211 uploads.
	 */
	private PosDataInfo posDataInfo;

	/**
	 * Frame chosen by getLearnableImage, holding raw RGB bytes, size, the image and its JPEG
	 * bytes. Being static it is shared by every instance of this class in the class loader. A null
	 * value means no learnable frame is selected and makes learn answer RET_CODE 61.
	 */
	private static ImageInfo imageInfo;

	/**
	 * Millisecond timestamps for the learning start and end times that learn returns.
	 */
	private static final SimpleDateFormat dt = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
	/**
	 * Second-resolution stamp used in the names of saved history images.
	 */
	private static final SimpleDateFormat historyImageDt = new SimpleDateFormat("yyyyMMdd_HHmmss");

	/**
	 * Socket to the remote side and its receive loop; created by the A240 and B214# commands in
	 * sendToApplet and closed by removeMedia.
	 */
	SocketProcess socketProcess = null;
	SocketThread socketThread = null;
	Thread packetRecvThread = null;
	/**
	 * Learned trackable bytes, stroke bytes and feature key of the current memo. A240 replaces it;
	 * learn or a history replay fills it before startTrackingProcess loads its bytes into the
	 * tracker.
	 */
	private LearnModel learnModel = new LearnModel();

	public LearnModel getLearnModel() {
		return learnModel;
	}

	private List<LearnModel> learnHistoryList = null;

	/**
	 * Deferred-call flags: set when startTrackingProcess or setInputTrackingPos runs before the
	 * first player has a play runner, and consumed by the addMedia start task once a player is
	 * ready.
	 */
	private boolean isTrackingStartFlag = false;
	private boolean isTrackingSetPosFlag = false;

	/**
	 * Set when setPosInfo arrives before any surface size is known; the start task then replays
	 * lastSetPosInfoStr.
	 */
	private boolean isSetPosinfoFlag = false;
	/**
	 * Last raw setPosInfo JSON. It is stored even when parsing is deferred, and B211 records it as
	 * the position data of each new history entry.
	 */
	private String lastSetPosInfoStr = null;

	/**
	 * KEEP_OWNER from the last B216 command; B212 shows the update toast when it is Y and then
	 * resets it to N.
	 */
	private String lastKeepOwner;

	/**
	 * Memos learned in this session, keyed by feature key. B211 pushes entries, B212 and
	 * startHistoryTracking replay them, and removeMedia replaces the list with an empty one.
	 */
	private ArMemoHistoryList arMemoHistoryList = new ArMemoHistoryList();

	public ArMemoHistoryList getArMemoHistoryList() {
		return arMemoHistoryList;
	}

	public MediaFrame getMediaFrame() {
		return mediaFrame;
	}

	/**
	 * Learn bytes and image of the last successful startTrackingProcess, dumped to files by
	 * getCurrentLearnData.
	 */
	private byte[] lastLearnData = null;
	private BufferedImage lastBufferedImage = null;

	public void setLastBufferedImage(BufferedImage lastBufferedImage) {
		this.lastBufferedImage = lastBufferedImage;
	}

	/**
	 * Interval handed to the tracking feeder when it starts; changing it later does not reach a
	 * feeder already running.
	 */
	private int inputTrackingImageTerm = 100;
	/**
	 * Passed to MediaController.init for each new player, so setImgDecodeTerm affects only media
	 * added afterwards.
	 */
	private int imageDecodeTerm = 100;

	public int getImageDecodeTerm() {
		return imageDecodeTerm;
	}

	/**
	 * Memos for recorded playback keyed by feature key, exposed through the getter; B212# looks
	 * them up and B214# clears the map.
	 */
	private HashMap<String, VodArMemo> vodArMemoHashMap = new HashMap<>();

	public HashMap<String, VodArMemo> getVodArMemoHashMap() {
		return vodArMemoHashMap;
	}

	/**
	 * Root-relative folders: the AR memo tree with AR_IMAGE and dll subfolders, and a debug tree
	 * whose subfolders setDebugMode(true) creates.
	 */
	private String prefixFilePath = "/IIOT-LIVECAM";
	private String arMemoFilePath = prefixFilePath + "/AR Memo";
	private String prefixDebug = arMemoFilePath + "/debug";

	public String getPrefixDebug() {
		return prefixDebug;
	}

	/**
	 * When true, learn writes its image, point list and learned bytes under debug/learn.
	 */
	private boolean isDebugMode = false;

	/**
	 * Signalling connection and call handling, created by setWebRTC; callManager exists only after
	 * a successful login.
	 */
	ConnectionManager connectionManager;
	ConnectionManagerListener connectionManagerListener;
	CallManager callManager;
	CallManagerListener callManagerListener;

	public boolean isDebugMode() {
		return isDebugMode;
	}

	/**
	 * Logs hardware info, optionally reloads the logging configuration, sizes the applet from the
	 * width and height parameters, builds the rows by cols media grid, prepares the AR library and
	 * tells the page it is ready. A missing or non-numeric width, height, rows or cols parameter
	 * makes Integer.parseInt throw and ends init early.
	 */
	@Override
	public void init() {
		logger.info("----- Start of Initialize Component -----");
		pcViewerApplet = this;

		ViewerEventListener vel = new ViewerEventListener(this);
		// The short forms (first CPU name line, total memory in GB) go to the page listener; the
		// long forms are only logged below.
		vel.getCpuModelInfo(getCpuModelInfo(true));
		vel.getMemInfo(getMemInfo(true));

		logger.info("CPU INFO\r\n{}", getCpuModelInfo(false));
		logger.info("MEMORY INFO\r\n{}", getMemInfo(false));

		// The logger parameter accepts an http or https URL, a classpath: resource path, or a file
		// path, in that order of checks.
		String logBackConfUrl = getParameter("logger");
		if (logBackConfUrl != null) {
			try {
				logger.info("Reload logging configuration from {}", logBackConfUrl);
				LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
				JoranConfigurator configurator = new JoranConfigurator();
				configurator.setContext(context);
				// Reset drops the current appenders and levels so the new file replaces the old
				// setup rather than adding to it; a failure after this point is only logged.
				context.reset(); 
				if (logBackConfUrl.startsWith("http://") || logBackConfUrl.startsWith("https://")) {
					configurator.doConfigure(new URL(logBackConfUrl));
				} else if (logBackConfUrl.startsWith("classpath:")) {
					// The classpath: prefix is removed and the rest resolved against this class,
					// so classpath:/logback.xml is read as /logback.xml.
					InputStream in = PCViewerApplet.class.getResourceAsStream(logBackConfUrl.replace("classpath:", ""));
					configurator.doConfigure(in);
				} else {
					configurator.doConfigure(new File(logBackConfUrl));
				}
				logger.info("Logging configuration reloaded from {}", logBackConfUrl);
			} catch (Exception e) {
				logger.error("Failed to reload logging configuration from {}", logBackConfUrl);
				logger.error(e.getMessage());
			}
		}
		
		logger.debug("getParameter.width={}, getParameter.height={}", getParameter("width"), getParameter("height"));
		setPreferredSize(new Dimension(Integer.parseInt(getParameter("width")), Integer.parseInt(getParameter("height"))));

		logger.debug("getParameter.rows={}, getParameter.cols={}", getParameter("rows"), getParameter("cols"));
		int rows = Integer.parseInt(getParameter("rows"));
		int cols = Integer.parseInt(getParameter("cols"));

		logger.debug("[S] applet mediaFrame init");
		mediaFrame = new MediaFrame();
		logger.debug("[E] applet mediaFrame init");
		
		// The frame takes the applet's size before its grid is built, so the cells are laid out
		// for the current area.
		mediaFrame.setPreferredSize(getPreferredSize());
		mediaFrame.setSize(getSize());

		try {
			// An IOException while building the grid is logged and init still adds the frame.
			mediaFrame.init(rows, cols);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} 

		add(mediaFrame);

		// ARMemo 초기화
		setArMemoRootPath();
		// setArMemoRootPath has just extracted and loaded the native DLLs, which must happen
		// before the library's initialize runs; neither result is checked here.
		initialize();

		// Reports the applet's current size to the page so it can lay out around it.
		JSObjectHelper.call(this, "resizeApplet", getWidth(), getHeight());
		
		// focus 받기/키후킹
		setFocusable(true);
		// Focus is requested so the key listener below receives key events.
		requestFocusInWindow();
		PCViewerApplet applet = this;
		addKeyListener(new KeyListener() {
			@Override
	        public void keyTyped(KeyEvent e){
	        }
	        
	        @Override
	        public void keyPressed(KeyEvent e){
	            // Escape and F11 both report clickedESC to the page; every other key is ignored.
	            if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) 
	            		|| (e.getKeyCode() == KeyEvent.VK_F11)
	            ) { 
	            	JSObjectHelper.call(applet, "clickedESC");
	            }
	        }
	        
	        @Override
	        public void keyReleased(KeyEvent e){
	        }
	    });
		
		// ready : VOD play
		JSObjectHelper.call(this, "appletInitEnd");
	}

	/**
	 * Adds media from numbered parameter pairs and then keeps the frame's size in step with the
	 * applet.
	 */
	@Override
	public void start() {

		PCViewerApplet applet = this;
		// The loop stops at the first missing mediaId: with mediaId1 and mediaId2 set and mediaId3
		// absent, two players are added even if mediaId4 exists.
		for (int i = 1; (getParameter("mediaId" +i)) != null; i++) {
			String mediaId = getParameter("mediaId" + i);
			String mediaUrl = getParameter("mediaUrl" + i);

			addMedia(mediaId, mediaUrl);

		}

		// applet resize시 porivew/fullscreen 변경 적용하기 위한 필요.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The frame copies the new size and the page is told, so switching between preview
				// and fullscreen relayouts the players.
				mediaFrame.setPreferredSize(e.getComponent().getPreferredSize());
				mediaFrame.setSize(e.getComponent().getSize());

				logger.info("componentResized={}, {}", e.getComponent().getWidth(), e.getComponent().getHeight());
				JSObjectHelper.call(applet, "resizeApplet", e.getComponent().getWidth(), e.getComponent().getHeight());
			}
		});

	}

	/**
	 * Clears AR state before closing the players: learned trackable, frame feeder and tracker,
	 * native library, then every controller. An exception at any step is logged and the remaining
	 * steps are skipped.
	 */
	@Override
	public void stop() {
		try {
			// 학습 데이터 클리어.
			clearLearnedTrackable();

			// AR 관련 이벤트 중지.
			stopInputTrackingImage();
			stopTrackingProcess();

			// AR 라이브러리 클리어.
			arMemoDestroy();

			// The terminal id goes into the logging MDC so the stop line carries it.
			MDC.put("terId", getParameter("id"));

			logger.info("----- stop -----");

			// Closing every controller and then removing each id from frame and map lets a later
			// start add the same ids again, since addMedia rejects ids still in the map.
			mediaControllerMap.values().forEach(MediaController::close);
			// start()가 같은 id로 다시 추가할 수 있도록 닫은 컨트롤러와 화면을 제거
			mediaControllerMap.keySet().forEach(mediaFrame::remove);
			mediaControllerMap.clear();

			super.stop();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}

	/**
	 * Repeats the AR cleanup of stop but leaves players and the map alone; when called from
	 * shutdown it runs after stop has already cleared them.
	 */
	@Override
	public void destroy() {
		try {
			// 학습 데이터 클리어.
			clearLearnedTrackable();

			// AR 관련 이벤트 중지.
			stopInputTrackingImage();
			stopTrackingProcess();

			// AR 라이브러리 클리어.
			arMemoDestroy();

			MDC.put("terId", getParameter("id"));

			logger.info("----- destroy -----");
			super.destroy();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} 
	}

	/**
	 * Ends any call whose state is neither HANGUP nor NONE, detaches the call listener, logs out
	 * if connected, then runs stop and destroy and exits the JVM with status 0, so nothing after
	 * this call returns.
	 */
	public void shutdown() {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
		// 종료 전 통화 종료 및 로그아웃
		if (callManager != null
		&& !callManager.getCallState().equals(CallManager.CallState.HANGUP) && !callManager.getCallState().equals(CallManager.CallState.NONE)) {
		logger.info("Hangup before shutdown. getCallState={}", callManager.getCallState());
		callManager.hangup();
		}
		// The listener is removed whether or not a hangup was needed.
		if (callManager != null) {
		callManager.removeCallManagerListener();
		}
		if (connectionManager != null && connectionManager.isConnected()) {
		logger.info("Logout before shutdown. getUserId={}, isConnected={}", connectionManager.getUserId(),
		connectionManager.isConnected());
		connectionManager.logout();
		}

		stop();
		destroy();
		System.exit(0);
		return null;
		});
	}

	// webRtc
	public String addMedia(String mediaId, String mediaUrl) {
		logger.info(" [S] addMedia. mediaId='{}', mediaUrl='{}'", mediaId, mediaUrl);

		// Registers the controller in the map at once and queues its player start on initExecutor,
		// so the call returns before the surface is placed in the frame. A duplicate id returns
		// RES_CD_DUPLICATE_MEDIA and changes nothing.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			if(mediaControllerMap.containsKey(mediaId)) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_DUPLICATE_MEDIA, mediaId + " is already added media url.");
			}

			MediaVo mediaVo = new MediaVo();
			mediaVo.setMediaId(mediaId);
			mediaVo.setMediaUrl(mediaUrl);
			MediaController mediaController = new MediaController();
			mediaController.setMediaId(mediaId);

			logger.info("----- Initializing Video Player ----- : {}", SwingUtilities.isEventDispatchThread());

			// webRtc
			Runnable initThread = () -> {
				// Runs on the executor thread: starts the player with the current decode interval,
				// sizes its surface to the applet and places it in the frame under its id.
				mediaController.init(mediaVo, new ViewerEventListener(this), imageDecodeTerm);

				VideoSurface videoSurface = mediaController.getVideoSurface();
				videoSurface.setPreferredSize(getPreferredSize());
				videoSurface.setSize(getPreferredSize());
				mediaFrame.addViewer(mediaId, videoSurface);

				logger.info("width={}, height={}", videoSurface.getWidth(), videoSurface.getHeight());

				// The last surface to finish starting sets width and height; with several media
				// the later one wins.
				width = videoSurface.getWidth();
				height = videoSurface.getHeight();

				mediaFrame.revalidate();

				// Replays calls that arrived before any player was ready, in the order tracking
				// start, feeder positions, shape positions.
				if (isTrackingStartFlag) {
					startTrackingProcess();
					isTrackingStartFlag = false;
				}
				if (isTrackingSetPosFlag) {
					setInputTrackingPos();
					isTrackingSetPosFlag = false;					
				}
				if (isSetPosinfoFlag) {
					isSetPosinfoFlag = false;
					setPosInfo(lastSetPosInfoStr);
				}
				logger.info("Initializing Video Player End");
			};
			initExecutor.submit(initThread); 

			// The entry exists before the start task finishes, so a second addMedia with the same
			// id is rejected even while the first is still starting.
			mediaControllerMap.put(mediaId, mediaController);

			return AppletResultUtils.buildResult(true);
		});

		logger.info(" [E] addMedia");
		logger.info("res={}", res);
		return res ;
	}

	/**
	 * Returns the id of the first controller whose surface reports focus, in HashMap order; an
	 * empty map gives NO_SUCH_MEDIA and no focused surface gives NO_SELECT_MEDIA. Controllers
	 * without a surface are skipped.
	 */
	public String getSelectedMedia() {
		logger.info(" [S] getSelectedMedia.");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				if (mediaControllerMap == null || mediaControllerMap.isEmpty()) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, null);
				} else {
					for (MediaController mediaController : mediaControllerMap.values()) {
						if (mediaController.getVideoSurface() != null && mediaController.getVideoSurface().isFocused()) {
							return AppletResultUtils.buildResult(String.valueOf(mediaController.getMediaId()));
						}
					}
				}

				// Case of no selected media
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SELECT_MEDIA, null);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] getSelectedMedia.");
		return res;
	}

	/**
	 * Reports the controller's PlayingStatus as its string form, or NO_SUCH_MEDIA for an unknown
	 * id.
	 */
	public String playStatus(String mediaId) {
		logger.info(" [S] playStatus. mediaId={}", mediaId);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				MediaController mediaController = mediaControllerMap.get(mediaId);
				if (mediaController == null) {
					logger.info("MediaId is Null. mediaId={}", mediaId);
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, "");
				}
				return AppletResultUtils.buildResult(String.valueOf(mediaController.getStatus()));

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			} 
		});
		logger.info(" [E] playStatus. mediaId={}", mediaId);
		return res;
	}

	// 강제로 webRtc 연결을 끊는 메서드.
	public String stopMedia(String mediaId) {
		logger.info(" [S] stopMedia. mediaId={}", mediaId);
		// Closes the player but leaves it in the map and the frame; removeMedia and changeCamera
		// do that removal themselves. A NullPointerException from close is reported as
		// RES_CD_INIT_MEDIA rather than the generic code.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				MediaController mediaController = mediaControllerMap.get(mediaId);

				if (mediaController == null) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, "");
				}
				
				try {
					mediaController.close();
				} catch (NullPointerException ne) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_INIT_MEDIA, ne.getMessage());
				}
				
				return AppletResultUtils.buildResult(true);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			} 
		});
		logger.info(" [E] stopMedia. mediaId={}, result={}", mediaId, res);
		return res;
	}
	
	
	/**
	 * Switches the grid to rows by cols and then removes every media, so the page has to add media
	 * again for the new layout.
	 */
	public String setResizePanel(int rows, int cols) {
		logger.info(" [S] resizePanel.");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				mediaFrame.changePanel(rows, cols);			
				removeAllMedia();
				
				return AppletResultUtils.buildResult(true);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		}); 
		logger.info(" [E] resizePanel. , result={}", res);
		return res;
	}
	
	/**
	 * Ids are copied into a list before removal, because removeMedia deletes map entries and
	 * deleting while iterating keySet would throw ConcurrentModificationException. The answer is
	 * true even when a removal fails, since removeMedia's results are not checked.
	 */
	public String removeAllMedia() {
		logger.info(" [S] removeAllMedia.");
		List<String> mediaIdList = new ArrayList<>();
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				for(String key : mediaControllerMap.keySet()) {
					logger.info("mediaId={} stop.", key);
					mediaIdList.add(key);
				}
				
				mediaIdList.forEach(this::removeMedia);
				return AppletResultUtils.buildResult(true);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] removeAllMedia. , result={}", res);
		return res;
	}

	/**
	 * Drops tracking state and the socket, leaves fullscreen, closes the player when its stream
	 * still looks alive, then removes it from frame and map and starts an empty history. The
	 * packet-age check below decides whether stopMedia is called at all.
	 */
	public String removeMedia(String mediaId) {
		logger.info(" [S] removeMedia. mediaId={}", mediaId);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			// Clearing these flags keeps a pending tracking start or position replay from firing
			// when another player finishes starting.
			isTrackingStartFlag = false;
			isTrackingSetPosFlag = false;

			isTracking = false;
			try {
				// Close errors are only printed and removal continues.
				if (socketProcess != null) {
					try {
						socketThread.close();
						socketProcess.getSocketChannel().close();
						packetRecvThread.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					logger.debug("removeSocketProcess");
				}

				Gson gson = new Gson();

				setFullscreen(null);

				MediaController mediaController = mediaControllerMap.get(mediaId);
				
				if(mediaController == null) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, "");
				}else {
					// getLastPacketTime returns 0 when no timestamp can be read, and 0 plus 100 is
					// below any current time, so that case takes the stale branch.
					long lastPacketTime = getLastPacketTime(mediaId);
					long currentTime = System.currentTimeMillis();
					
					boolean doStopMedia = false;
					
					logger.info("playingStatus={}", mediaController.getStatus());
					// A BROKEN player is removed without calling stopMedia.
					if (mediaController.getStatus() == MediaController.PlayingStatus.BROKEN) { // Video player is broken
						logger.info("Video player is broken.");
					} else if (lastPacketTime + 100 < currentTime) { // last video packet time, 마지막 처리된 패킷 시각이 100ms 정도 차이 나면 delay 발생.
						logger.info("lastPacketTime={}, currentTime={}, diff={}", lastPacketTime, currentTime, currentTime - lastPacketTime);
						
						Thread.sleep(1000);
						
						long tmpLastPacketTime = lastPacketTime;
						lastPacketTime = getLastPacketTime(mediaId);
						currentTime = System.currentTimeMillis();
						
						if (lastPacketTime == tmpLastPacketTime) { // Video player is delay packet
							logger.info("Video player is delay packet. delayTime={}", currentTime - lastPacketTime);
						} else {
							doStopMedia = true;
							logger.info("Video player is not delay packet. delayTime={}, packetDiffTime={}. doStopMedia", currentTime - lastPacketTime, tmpLastPacketTime - lastPacketTime);
						}
					} else {
						// A packet within the last 100 ms means the stream is live, so it is
						// closed before removal.
						logger.info("packetDelayTime={}. doStopMedia.", currentTime - lastPacketTime);
						doStopMedia = true;
					}
					
					if (doStopMedia) {
						String resStr = stopMedia(mediaId);
						// stopMedia's JSON is parsed back; a result without resVal counts as
						// failure and its string is returned, leaving the media in frame and map.
						Map map = gson.fromJson(resStr, Map.class);
						logger.info("resStr={}", map);
						
						if (map.get("resVal") == null) { // fail getResVal 
							logger.error("Stop media fail. errorCode={}", map.get("resCd"));
							return resStr;
						}
					}
				}
				
				mediaFrame.remove(mediaId);
				mediaFrame.revalidate();
				mediaControllerMap.remove(mediaId);

				// The history is replaced on every removal, not only when the last media goes.
				arMemoHistoryList = new ArMemoHistoryList();

				return AppletResultUtils.buildResult(true);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			} 
		});
		logger.info(" [E] removeMedia. mediaId={}, result={}", mediaId, res);
		return res;
	}
	
	/*
	 * 카메라 변경: 기존 미디어를 닫고 새 URL로 다시 추가.
	 */
	public String changeCamera(String jsonStr) {
		logger.info(" [S] ChangeCamera : {}", jsonStr);
		// Expects JSON with mediaId and mediaUrl. An existing controller is closed and removed
		// from map and frame so addMedia does not reject the id, and the answer is true whatever
		// addMedia returns.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			Gson gson = new Gson();

			Type type = new TypeToken<Map<String, String>>(){}.getType();
			Map<String, String> paramMap = gson.fromJson(jsonStr, type);
			logger.info("id\t\t       : {}", paramMap.get("mediaId"));
			logger.info("streamUrl     : {}", paramMap.get("mediaUrl"));
			
			MediaVo mediaVo = new MediaVo();
			mediaVo.setMediaId(paramMap.get("mediaId"));
			mediaVo.setMediaUrl(paramMap.get("mediaUrl"));
			
			MediaController mediaController = mediaControllerMap.get(mediaVo.getMediaId());
			if (mediaController != null) {
				mediaController.close();
				// 같은 id로 다시 추가할 수 있도록 기존 컨트롤러와 화면을 제거
				mediaControllerMap.remove(mediaVo.getMediaId());
				mediaFrame.remove(mediaVo.getMediaId());
			}

			addMedia(mediaVo.getMediaId(), mediaVo.getMediaUrl());

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] ChangeCamera : {}", res);
		return res;
	}

	public String setFullscreen(String mediaId) {
		logger.info(" [S] setFullscreen : {}", mediaId);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			// Fullscreen is owned by the frame; removeMedia passes null here before a viewer is
			// removed.
			mediaFrame.setFullScreen(mediaId);

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setFullscreen : {}", res);
		return res;
	}

	/**
	 * Mutes or unmutes one player; an unknown id gives NO_SUCH_MEDIA.
	 */
	public String setMute(String mediaId, boolean onOff) {
		logger.info(" [S] setMute : {}/{}", mediaId, onOff);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			MediaController mediaController = mediaControllerMap.get(mediaId);

			if (mediaController == null) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, "");
			}
			mediaController.setMute(onOff);

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setMute : {}", res);
		return res;
	}

	// webRtc 라이브러리 로드 및 로그인.
	public String setWebRTC(String id, String pw) {
		
		logger.info(" [S] setWebRTC");
		
		PCViewerApplet pCViewerApplet = this;
		// Extracts the bundled libwebrtc.dll to a temp file, loads it, creates the connection
		// manager with a listener and logs in with id and pw. The answer is true once login is
		// requested; the outcome reaches the page through ViewerEventListener.getLoginResult from
		// the listener callbacks. A failed DLL load is logged and login is still attempted.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
		try {
			File dlls = File.createTempFile("dlls", ".dll");
			try (InputStream is = getClass().getResourceAsStream("/libwebrtc.dll");
					FileOutputStream fos = new FileOutputStream(dlls)) {
				byte[] bytes = new byte[8192];
				int read = 0;
				// Copies the resource in 8 KB chunks until read returns zero or less; the temp
				// file is marked for deletion when the JVM exits.
				while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);
				}
			}
			dlls.deleteOnExit();
			System.load(dlls.getPath());
		} catch (Exception e) {
			logger.error("DLL Load Fail");
			logger.error("{}", e.toString());
			e.printStackTrace();
		}
		connectionManager = new ConnectionManager();
		connectionManager.initConnectionManager();
		connectionManagerListener = new ConnectionManagerListener() {
			@Override
			public void onChanged(int code, Object value) {
				logger.info("connectionManagerListener.onChanged : {}, {}", code, value);
				// Code 12 with the text Login result is null is reported to the page as a failed
				// login; other change events are only logged.
				if (code == 12 && value.toString().equalsIgnoreCase("Login result is null")) {
					logger.error("LoginFail. {}, {}", code, value);
					ViewerEventListener vel = new ViewerEventListener(pCViewerApplet);
					vel.getLoginResult(false, Integer.toString(code) + " : " + value.toString());
				}
			}
			@Override
			public void resultLogin(boolean success, String userId, int code, String message) {
				logger.info("connectionManagerListener.resultLogin : {}, {}, {}, {}", success, userId, code, message);
				ViewerEventListener vel = new ViewerEventListener(pCViewerApplet);
				// On success a CallManager is built on this connection with a listener that
				// forwards call results to the page, which is why callManager exists only after a
				// successful login.
				if (success) {
					callManagerListener = new CallManagerListener() {
						@Override
						public void resultCall(String type, String roomId, String message) {
							logger.info("########## resultCall : type={}, roomId={}, msg={} ##########", type, roomId, message);
							ViewerEventListener vel = new ViewerEventListener(pCViewerApplet);
							vel.resultCall(type, roomId, message);
						}
						@Override
						public void resultStream(String type, String roomId, MediaStream mediaStream) {
							logger.info("callManagerListener.resultStream : {}, {}, {}", type, roomId, mediaStream);
						}
						@Override
						public void onChanged(int code, Object value) {
							logger.info("callManagerListener.onChanged : {}, {}, {}", code, value);
						}
					};
					callManager = new CallManager(connectionManager, callManagerListener);
					vel.getLoginResult(true, userId+ ", " + code + ", " + message);
				} else {
					logger.error("LoginFail. {}, {}, {}", success, userId, message);
					vel.getLoginResult(false, userId+ ", " + code + ", " + message);
				}
			}

			@Override
			public void resultLogout(boolean success, String userId, int code) {
				logger.info("connectionManagerListener.resultLogout : {}, {}, {}", success, userId, code);
			}
		};
		connectionManager.addConnectionManagerListener(connectionManagerListener);

			// A login exception is only logged and the method still answers true.
			try {
				connectionManager.login(id, pw);
			} catch (Exception e) {
				logger.info("Login Exceiption - {}", e);
				e.printStackTrace();
			}
		return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setWebRTC : {}", res);
		return res;
		
	}
	
	/**
	 * Accepts the incoming call on true; on false rejects it and hangs up. Needs callManager,
	 * which exists only after a successful setWebRTC login.
	 */
	public void setResultCall(boolean yesNo) {
		logger.info(" [S] setResultCall - {}", yesNo);
		if (yesNo) {
			callManager.accept();
		} else {
			callManager.reject();
			callManager.hangup();
		}
		logger.info(" [E] setResultCall");
	}

	/**
	 * Hangs up and marks the state HANGUP, so shutdown sees no active call and does not hang up
	 * again.
	 */
	public String hangup() {
		logger.info(" [S] setHangup");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			
			callManager.hangup();
			callManager.setCallState(CallManager.CallState.HANGUP);
		
			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setHangup : {}", res);
		return res;
	}
	
	// webRtc
	public String startRecord(String mediaId) {
		logger.info(" [S] startRecord : {}", mediaId);
		// Records one playing media to user.home/Videos/ltelcs/<mediaId>_<yyyyMMddHHmmss>.mp4 and
		// returns that path. An unknown id, a player not PLAYING, one already recording, an
		// existing file or a folder that cannot be created each return an error code instead.
		String filePath = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
		try {
							MediaController selectedController = mediaControllerMap.get(mediaId);
			
							// if media not found
							if (selectedController == null) {
								return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, null);
							}
			
							// Video playing status check.
							if (selectedController.getStatus() != MediaController.PlayingStatus.PLAYING) {
								logger.info("Video player is not playing.");
								return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_STATUS_STOPPED, null);
			
							} else if (selectedController.isRecording()) {
								return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_STATUS_RECORDING, null);
			
							} else { // if Recording start
								// parameter set default value.
								String fileDir = System.getProperty("user.home") + File.separatorChar + "Videos" + File.separatorChar + "ltelcs";
								String fileName = selectedController.getMediaId() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			
								String format = ".mp4"; // default mp4.
								fileName += format;
								// Strips backslash, slash, colon, asterisk, question mark, quote,
								// angle brackets and bar from the whole name, so media id cam:1
								// gives cam1_<timestamp>.mp4. Two starts for the same id within
								// one second produce the same name, and the second hits the exists
								// check below.
								fileName = fileName.replaceAll("\\\\|/|:|\\*|\\?|\"|<|>|\\|", ""); // Won't work with the path name replace(). using regex.
			
								// file dir, name merge.
								String recordFilePath = new File(fileDir, fileName).getAbsolutePath();
			
								// file extension check
								int extIdx = recordFilePath.lastIndexOf(".") + 1;
								// The extension after the last dot is compared with the supported
								// list; with the fixed .mp4 name the check passes.
								String fileExtension = recordFilePath.substring(extIdx);
								String recordingFormat = fileExtension.toLowerCase();
			
								if (!recordingFormat.equals("mp4") && !recordingFormat.equals("mkv") && !recordingFormat.equals("wmv") && !recordingFormat.equals("avi") && !recordingFormat.equals("webm") && !recordingFormat.equals("mov")) {
									logger.info("{} is This Device does not support operations. format.", recordingFormat);
									recordingFormat = "mp4";
								}
			
								// file path merge.
								recordFilePath = recordFilePath.substring(0, extIdx) + fileExtension;
			
								File dstFile = new File(recordFilePath);
			
								// An existing file is never overwritten; the caller gets an
								// invalid-path error naming it.
								if (dstFile.exists()) {
									// return error
									return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_STORAGE_INVALID_PATH, "'" + dstFile.getAbsolutePath() + "'은(는) 이미 존재하는 파일입니다.");
								}
			
								File dstDir = dstFile.getParentFile();
								if (!dstDir.exists()) {
									// A folder that mkdirs does not create is reported as an
									// invalid path.
									boolean isSucs = dstDir.mkdirs();
			
									if (!isSucs || !dstDir.exists()) {
										return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_STORAGE_INVALID_PATH, "'" + dstFile.getAbsolutePath() + "' is not valid path for record video.");
									}
								}
			
								logger.info("Start recording to {}", recordFilePath);
			
								selectedController.startRecord(dstFile);
			
								logger.info("-Retrun : {}", AppletResultUtils.buildResult(recordFilePath));
			
								return AppletResultUtils.buildResult(recordFilePath);
							}
			
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());
			
						}
			});
		logger.info(" [E] startLocalRecordVideo : {}", filePath);
		return filePath;
	}

	// webRtc
	public String stopRecord(String mediaId) {
		logger.info(" [S] stopRecord : {}", mediaId);
		// Rejects ids with no active recording. The stop runs on a new thread, so success is
		// returned before the file is finished.
		String filePath = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
		try {
			MediaController selectedController = mediaControllerMap.get(mediaId);

			// Start Recording를 하지 않고 stop이 실행될 경우는 check.
			if(selectedController == null || !selectedController.isRecording()) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_LIFECYCLE_NOT_STARTED, "현재 저장중인 파일이 존재하지 않습니다.");
			} else {
				new Thread(selectedController::stopRecord).start();
				return AppletResultUtils.buildResult(true);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

		}
		});
		logger.info(" [E] stopRecord : {}", filePath);
		return filePath;
	}

	/**
	 * Forwards to a new ViewerEventListener; setSelectedMedia calls this before focusing a
	 * surface.
	 */
	public void setUnLockClick() {
		logger.info(" [S] setUnLockClick");
		ViewerEventListener vel = new ViewerEventListener(this);
		vel.setUnLockClick();
		logger.info(" [E] setUnLockClick");
	}

	/**
	 * Returns false for an unknown id; otherwise releases the click lock and focuses that media's
	 * surface.
	 */
	public boolean setSelectedMedia(String mediaId) {
		logger.info(" [S] setSelectedMedia");

		MediaController mediaController = mediaControllerMap.get(mediaId);
		boolean res;

		if(mediaController == null) {
			res = false;
		} else {
			setUnLockClick();
			mediaController.getVideoSurface().setFocused(true);
			res = true;
		}

		logger.info(" [E] setSelectedMedia");
		return res;
	}

	/**
	 * Reads the last packet time in milliseconds from the controller's stream monitor; an unknown
	 * id or any failure prints the stack and returns 0.
	 */
	public long getLastPacketTime(String mediaId) {
		long result = 0;
		MediaController mediaController = mediaControllerMap.get(mediaId);
		try {
			result = mediaController.getStreamMonitorListener().getLastPacketReceivedTimeMills();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Passes the layout kind to the frame and answers true.
	 */
	public boolean setKindPanel(int kind) {
		logger.info(" [S] setKindPanel");
		mediaFrame.setKindPanel(kind);
		logger.info(" [E] setKindPanel");

		return true;
	}

	/**
	 * Logs system and process CPU load as rounded percentages, so 0.237 logs 24, and for each
	 * media how many milliseconds ago its last packet arrived. The bean returns a negative load
	 * when the value is unavailable, which logs as a negative percent.
	 */
	public void setWriteStatusLog() {
		final OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		logger.info("CPU usage : system={}%, process={}%", Math.round(operatingSystemMXBean.getSystemCpuLoad() * 100), Math.round(operatingSystemMXBean.getProcessCpuLoad() * 100));

		long currentTime = System.currentTimeMillis();
		logger.info("currentTime={}", currentTime);

		for (String mediaId : mediaControllerMap.keySet()) {
			long lastPacketTime = getLastPacketTime(mediaId);
			logger.info("mediaId={}, lastPacketTime={}, diff={}", mediaId, lastPacketTime, currentTime - lastPacketTime);
		}
	}


	/*
	 * CPU 및 메모리 정보를 반환하는 메서드
	 */
	private static String getCpuModelInfo(boolean doParse) {
		// Runs wmic cpu get name and reads its output as EUC-KR, skipping empty lines. With
		// doParse it returns the second non-empty line, the first after the column header, or an
		// empty string if there is none; otherwise it joins every non-empty trimmed line with
		// tabs. An IOException gives an empty string.
		Process proc;
		BufferedReader procStdOut = null;
		String line = null;
		boolean isInfo = false;

		StringBuilder sb = new StringBuilder();

		try {
			proc = Runtime.getRuntime().exec("wmic cpu get name");
			procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream(), "euc-kr"));

			while ((line = procStdOut.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				if (doParse) {
					if (isInfo) {
						return line;
					}
					isInfo = true;
				} else {
					sb.append(line.trim()).append("\t");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}

		return sb.toString();
	}

	/**
	 * Runs wmic memorychip. Without doParse it returns every non-empty trimmed line joined by
	 * CRLF. With doParse it skips the header, collapses spaces on each later line, sums the fourth
	 * field or the third when the fourth does not parse, and divides by 1024 three times: a sum of
	 * 17179869184 prints 16.00 GB. A line where neither field parses returns the Korean
	 * parse-failure text.
	 */
	private static String getMemInfo(boolean doParse) {
		Process proc;
		BufferedReader procStdOut = null;
		String line = null;
		boolean isInfo = false;

		double mem = 0;
		StringBuilder sb = new StringBuilder();

		try {
			proc = Runtime.getRuntime().exec("wmic memorychip");
			procStdOut = new BufferedReader(new InputStreamReader(proc.getInputStream(), "euc-kr"));

			while ((line = procStdOut.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				if (doParse) {
					if (isInfo) {

						int len = 0;
						// Replaces double spaces until the length stops changing, so runs of any
						// width shrink to one space before the split.
						while (len != line.length()) {
							len = line.length();

							line = line.replace("  ", " ");
						}
						try {
							mem += Double.parseDouble(line.split(" ")[3]);
						} catch (Exception e) {
							try {
								mem += Double.parseDouble(line.split(" ")[2]);
							} catch (Exception e2) {
								return "메모리 정보 파싱 실패";
							}
						}
					} else {
						isInfo = true;
					}
				} else {
					sb.append(line.trim()).append("\r\n");

				}

			}
		} catch (IOException e) {
			return "메모리 정보 파싱 실패";
		}
		mem = mem / 1024 / 1024 / 1024;

		String resultStr;
		if(doParse) {
			resultStr = String.format("%.2f GB", mem);
		} else {
			resultStr = sb.toString();
		}

		return resultStr;
	}

	/*
	 * 현재 영상 이미지를 base64 jpg로 반환.
	 */
	public String getImageData() {
		logger.info(" [S] getImageData.");
		// Encodes the current image of the first controller in HashMap order as a JPEG data URL,
		// with a space after the comma; other media are ignored.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				if (mediaControllerMap == null || mediaControllerMap.isEmpty()) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_NO_SUCH_MEDIA, null);
				} else {
					for (MediaController mediaController : mediaControllerMap.values()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						BufferedImage image = mediaController.getVideoSurface().getImage();
						ImageIO.write(image, "jpg", out);

						byte[] bytes = out.toByteArray();
						String base64bytes = Base64.getEncoder().encodeToString(bytes);

						return AppletResultUtils.buildResult("data:image/jpg;base64, " + base64bytes);
					}
				}

				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, null);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] getImageData.");
		return res;
	}

	/*
	 * position 지정. 도형 정보를 좌표 목록으로 변환해 추적 위치로 설정합니다.
	 */
	public String setPosInfo(String posInfoListStr) {
		logger.info(" [S] setPosInfo. posInfoList={}", posInfoListStr);
		// Parses the shapes JSON into PosInfo entries with point lists and then pushes them to the
		// tracking feeder. The raw string is stored first, and if no surface size is known yet the
		// parse is skipped and later replayed by the addMedia start task.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				lastSetPosInfoStr = posInfoListStr;

				// delayed setPosInfo
				if (width == 0 && height == 0) {
					isSetPosinfoFlag = true;
					return AppletResultUtils.buildResult(true);
				}
				logger.debug("{}", posInfoListStr);
				posDataInfo = new Gson().fromJson(posInfoListStr, PosDataInfo.class);

				pointModels = posDataInfo.getShapes();

				// An existing list is cleared in place, so anything holding the same list
				// reference sees the new shapes.
				if (posInfoList == null) {
					posInfoList  = new ArrayList<>();
				} else {
					posInfoList.clear();
				}

				for (PointModel item : pointModels) {
					PosInfo posInfo = new PosInfo();
					posInfo.setType(item.getType());
					posInfo.setStrokeWidth(item.getStrokeWidth());
					logger.error("{}", item.getColor());
					// Colors arrive as hex strings and are converted by ImageUtil.hex2Rgb.
					posInfo.setColor(ImageUtil.hex2Rgb(item.getColor()));

					logger.info("color={}", posInfo.getColor());
					logger.info("type={}", posInfo.getType());
					logger.info("strokeWidth={}", posInfo.getStrokeWidth());

					List<HashMap<String, Object>> hashMaps = new ArrayList<>();

					// pencil paths are flat x,y pairs: [10,20,30,40] becomes points (10,20) and
					// (30,40). An odd-length path makes get(i + 1) throw, which ends in the
					// generic error result.
					if ("pencil".equals(posInfo.getType())) {
						for (int i = 0; i < item.getPath().size(); i+=2) {
							HashMap<String, Object> hashMap = new HashMap<>();
							hashMap.put("x", item.getPath().get(i));
							hashMap.put("y", item.getPath().get(i + 1));
							hashMaps.add(hashMap);
						}
						posInfo.setPosList(hashMaps);
					} else if ("rectangle".equals(posInfo.getType())) {
						HashMap<String, Object> hashMap;

						int x1 = (int) item.getPath().get(0);
						int y1 = (int) item.getPath().get(1);
						int x2 = (int) item.getPath().get(2);
						int y2 = (int) item.getPath().get(3);

						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y1); 
						hashMaps.add(hashMap);
						
						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y2);
						hashMaps.add(hashMap); 
						
						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						
						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						
						posInfo.setPosList(hashMaps);
					} else if ("circle".equals(posInfo.getType())) {
						int tmpX1 = (int) item.getPath().get(0);
						int tmpY1 = (int) item.getPath().get(1);
						int tmpX2 = (int) item.getPath().get(2);
						int tmpY2 = (int) item.getPath().get(3);

						int centerX = (tmpX1 + tmpX2) / 2;
						int centerY = (tmpY1 + tmpY2) / 2;
						
						int radius = (int) Math.sqrt(Math.pow((centerX - tmpX1), 2) + Math.pow((centerY - tmpY1), 2));
						
						int x1 = centerX - radius;
						int y1 = centerY - radius;
						int x2 = centerX + radius;
						int y2 = centerY + radius;

						HashMap<String, Object> hashMap;
						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", (x1 + x2) / 2);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", (y1 + y2) / 2);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", (x1 + x2) / 2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", (y1 + y2) / 2);
						hashMaps.add(hashMap);
						logger.error("{}", hashMap);

						posInfo.setPosList(hashMaps);
					} else if ("line".equals(posInfo.getType())) {
						int x1 = (int) item.getPath().get(0);
						int y1 = (int) item.getPath().get(1);
						int x2 = (int) item.getPath().get(2);
						int y2 = (int) item.getPath().get(3);

						HashMap<String, Object> hashMap;
						
						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						
						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						
						posInfo.setPosList(hashMaps);
					} else if ("arrow".equals(posInfo.getType())) {
						int x1 = (int) item.getPath().get(0);
						int y1 = (int) item.getPath().get(1);
						int x2 = (int) item.getPath().get(2);
						int y2 = (int) item.getPath().get(3);

						HashMap<String, Object> hashMap;
						
						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						
						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						
						posInfo.setPosList(hashMaps);
					} else {
						int x1 = (int) item.getPath().get(0);
						int y1 = (int) item.getPath().get(1);
						int x2 = (int) item.getPath().get(2);
						int y2 = (int) item.getPath().get(3);

						HashMap<String, Object> hashMap;

						hashMap = new HashMap<>();
						hashMap.put("x", x1);
						hashMap.put("y", y1);
						hashMaps.add(hashMap);
						
						hashMap = new HashMap<>();
						hashMap.put("x", x2);
						hashMap.put("y", y2);
						hashMaps.add(hashMap);
						
						posInfo.setPosList(hashMaps);
						posInfo.setText(item.getText());
					}
					posInfoList.add(posInfo);
				}

				logger.debug("posInfoListSize={}",  posInfoList.size());

				// Pushes the new shapes to the first player's feeder, or defers that until it is
				// playing.
				setInputTrackingPos();

				return AppletResultUtils.buildResult(true);

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] setPosInfo. posInfoList={}, result={}", posInfoListStr, res);
		return res;
	}

	/*
	 * ArMemo 작업 디렉터리를 만들고 필요한 DLL을 풀어 로드합니다.
	 */
	public String setArMemoRootPath() {
		logger.info(" [S] setArMemo");
		// Creates the AR folders, copies three bundled DLLs into AR Memo/dll and loads them with
		// System.load, which requires absolute paths. A FileNotFoundException while opening a
		// target is logged as the file being in use, and the copy already there is loaded instead;
		// any other failure returns error 3333.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try{
				File dir = new File(prefixFilePath);
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create prefixFilePath directory");
				}

				dir = new File(arMemoFilePath + "/AR_IMAGE/");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create AR_IMAGE directory");
				}

				String dllPath = arMemoFilePath + "/dll";
				dir = new File(dllPath);
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create dllPath directory");
				}
				File opencvDll = new File(dllPath + "/opencv_world310.dll");
				try (InputStream is = getClass().getResourceAsStream("/opencv_world310.dll");
						FileOutputStream fos = new FileOutputStream(opencvDll)) {
					byte[] bytes = new byte[8192];
					int read = 0;
					while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);
					}
				} catch (FileNotFoundException fnfe) {
					logger.warn("{} is in use.", opencvDll.getName());
				}

				File arDrawingDll = new File(dllPath + "/ARDrawing.dll");
				try (InputStream is = getClass().getResourceAsStream("/ARDrawing.dll");
						FileOutputStream fos = new FileOutputStream(arDrawingDll)) {
					byte[] bytes = new byte[8192];
					int read = 0;
					while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);
					}
				} catch (FileNotFoundException fnfe) {
					logger.warn("{} is in use.", arDrawingDll.getName());
				}

				File arDrawingAppDll = new File(dllPath + "/ARDrawingApp.dll");
				try (InputStream is = getClass().getResourceAsStream("/ARDrawingApp.dll");
						FileOutputStream fos = new FileOutputStream(arDrawingAppDll)) {
					byte[] bytes = new byte[8192];
					int read = 0;
					while ((read = is.read(bytes)) > 0) {
						fos.write(bytes, 0, read);
					}
				} catch (FileNotFoundException fnfe) {
					logger.warn("{} is in use.", arDrawingAppDll.getName());
				}

				logger.info("create dll file end");

				logger.info("DLL loadLibrary Start");
				logger.error("{}", opencvDll.getAbsolutePath());

				System.load(opencvDll.getAbsolutePath());
				System.load(arDrawingDll.getAbsolutePath());
				System.load(arDrawingAppDll.getAbsolutePath());

				logger.info("DLL loadLibrary End");
			} catch (Exception e) {
				logger.error("DLL Load Fail");
				logger.error("{}", e.toString());
				e.printStackTrace();
				return AppletResultUtils.buildErrorResult(3333, "DLL 로드 실패");
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setArMemo");
		return res;
	}

	/**
	 * Calls the native initialize; 0 means success and any other value is placed in the error
	 * message.
	 */
	public String initialize() {
		logger.debug("[S] initialize");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int result = arDrawing.initialize();

			if(result == 0) {
				logger.debug("result={}", result);
				return AppletResultUtils.buildResult(true);
			} else {
				logger.error("errorCode={}", result);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"초기화. ErrorCode:" + result);
			}
		});
		logger.debug("[E] initialize");
		return res;
	}

	/**
	 * Looks for a frame the native library accepts for learning: up to five tries, one second
	 * apart, on the first player's tracking image. The first accepted frame becomes imageInfo and
	 * is returned as a JPEG data URL; if all five fail imageInfo is cleared, the page shows a
	 * toast and the last native code is returned. It can block about five seconds, since a sleep
	 * follows every failed try.
	 */
	public String getLearnableImage() {
		logger.debug("[S] getLearnableImage");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			final int maxRetry = 5;
			// retryInterval -> 1000ms

			int result = 0;
			BufferedImage image = null;
			MediaController mediaController = null;
			for (MediaController item : mediaControllerMap.values()) {
				mediaController = item;
				break;
			}

			if(mediaController == null) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_REQ_PARAM_NOT_EXIST, "영상 정보를 찾을 수 없습니다.");
			}

			// 추적 중이 아니면 위치 정보를 비움.
			if (!isTracking) {
				// Outside tracking the old shapes are dropped, so setPosInfo must run again before
				// learn, which iterates posInfoList.
				posInfoList = null;
				logger.error("############################################################ check posInfoList!!!!!!!!!!!!!!!");
			}

			for (int i = 0; i < maxRetry; i++) {
				image	= mediaController.getVideoSurface().getImage4Tracking();
				int width = image.getWidth();
				int height = image.getHeight();
				byte[] bytes = ImageUtil.convertBufferedImage2RGB(image);

				logger.debug("{}, {}, {}", bytes.length, width, height);
				result = arDrawing.checkLearnable(bytes, width, height, 1, 70);
				logger.error("result={}", result);

				if (result == 0) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						ImageIO.write(image, "jpg", out);
					} catch (IOException e) {
						logger.error("{}", e.toString());
						e.printStackTrace();
						imageInfo = null;
						return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());
					}
					byte[] imgBytes = out.toByteArray();
					String base64bytes = Base64.getEncoder().encodeToString(imgBytes);

					// imageInfo keeps both the RGB bytes that native learn reads and the JPEG
					// bytes uploaded by B211.
					imageInfo = new ImageInfo(bytes, width, height);
					imageInfo.setBufferedImage(image);
					imageInfo.setBufferedImageBytes(imgBytes);

					return AppletResultUtils.buildResult("data:image/jpg;base64, " + base64bytes);
				} else {
					// 학습에 적합한 이미지를 찾을 때까지 반복
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						logger.error("{}", e.toString());
						e.printStackTrace();
						imageInfo = null;
						return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());
					}
				}
			}
			imageInfo = null;
			JSObjectHelper.call(this, "toastPop", "AR메모에 적합한 이미지 찾기를 실패하였습니다. 다시 시도해주세요.");
			return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN, "ErrorCode: " + result);
		});
		logger.debug("[E] getLearnableImage");
		return res;
	}

	/**
	 * Trains the native library on imageInfo with every shape point flattened into one int array
	 * x0,y0,x1,y1; a rectangle adds 8 ints, so 4 is passed as the point count. Results come back
	 * as a map with RET_CODE 61 when no image is selected, 200 when there are no points, 0000 on
	 * success, otherwise the native code, plus learning start and end times.
	 */
	public String learn() {
		logger.debug("[S] learn");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			HashMap<String, String> resultMap = new HashMap<>();

			if (imageInfo == null) {
				logger.error("imageInfo=null");

				resultMap.put("RET_CODE", "61");
				resultMap.put("LEARNING_START_TIME", null);
				resultMap.put("LEARNING_END_TIME", null);
				return AppletResultUtils.buildResult(resultMap);
			}

			// posInfoList > stock
			List<List<PointInfo>> pointinfosList = new ArrayList<>();
			List<Integer> tempIntList = new ArrayList<>();
			// posInfoList must be non-null here; setPosInfo sets it and getLearnableImage clears
			// it when not tracking.
			for (PosInfo items : posInfoList) {
				List<PointInfo> pointinfos = new ArrayList<>();
				for (HashMap<String, Object> item : items.getPosList()) {
					tempIntList.add((int) item.get("x"));
					tempIntList.add((int) item.get("y"));
					PointInfo pointInfo = new PointInfo((int) item.get("x"), (int) item.get("y"));
					pointinfos.add(pointInfo);
				}
				pointinfosList.add(pointinfos);
			}

			// The whole parsed shapes payload, not the flattened points, is kept as stroke bytes
			// for the B211 upload.
			String tmpStrokeString = new Gson().toJson(posDataInfo);
			logger.debug("tmpStrokeString={}", tmpStrokeString);
			byte[] strokeList = new byte[0];

			try {
				strokeList = tmpStrokeString.getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} 

			// One-element out parameter the native learn fills; its value is logged as the time.
			int[] millis = new int[1];

			int[] stroke = tempIntList.stream().mapToInt(i->i).toArray();

			logger.debug("learn={}", stroke);
			if (stroke.length == 0) {
				resultMap.put("RET_CODE", "200");
				resultMap.put("LEARNING_START_TIME", null);
				resultMap.put("LEARNING_END_TIME", null);
				return AppletResultUtils.buildResult(resultMap);
			}

			logger.debug("stockSize={}, stock={}", stroke.length, stroke);
			logger.debug("{}, {}, {}", imageInfo.getBytes().length, imageInfo.getWidth(), imageInfo.getHeight());

			String fileNm = "";
			// Debug copies go to debug/learn, which exists only after setDebugMode(true).
			if (isDebugMode) {
				fileNm = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				try { 
					BufferedImage img = imageInfo.getBufferedImage();
					File outputfile = new File(prefixDebug + "/learn/" + fileNm + ".jpg");
					ImageIO.write(img, "jpg", outputfile); 

					PrintWriter out = new PrintWriter(prefixDebug + "/learn/" + fileNm + ".txt");

					String str = "";
					for (int i = 0; i < stroke.length; i++) {
						str += Integer.toString(stroke[i]) + " ";
					}

					out.println(str);
					out.close();

				} catch (IOException e) { 
					e.printStackTrace();
				}
			}


			String learningStartTime = dt.format(new Date());
			int result = arDrawing.learn(imageInfo.getBytes(), imageInfo.getWidth(), imageInfo.getHeight(), 1, stroke, stroke.length / 2, millis);
			String learningEndTime = dt.format(new Date());
			logger.error("{}", System.currentTimeMillis());
			logger.debug("time={}", millis[0]);
			logger.debug("result={}", result);

			if (result == 0) {
				resultMap.put("RET_CODE", "0000");
				resultMap.put("LEARNING_START_TIME", learningStartTime);
				resultMap.put("LEARNING_END_TIME", learningEndTime);

				// The size is read first, then a buffer of that size is filled by the native call.
				// The bytes are copied into learnModel before the native learned trackable is
				// cleared, so afterwards the learned data lives in learnModel.
				int[] arrayLen = new int[1];
				arDrawing.getLearnedTrackableArraySize(arrayLen);
				learnModel.setLearnData(new byte[arrayLen[0]]);
				arDrawing.getLearnedTrackableArray(learnModel.getLearnData());
				learnModel.setStrokeByteList(strokeList);

				if (isDebugMode) {
					try (FileOutputStream stream = new FileOutputStream(prefixDebug + "/learn/" + fileNm + "_learn")) {
						stream.write(learnModel.getLearnData());
					}catch(Exception e){
						e.printStackTrace();
					}
				}

				arDrawing.clearLearnedTrackable();

				return AppletResultUtils.buildResult(resultMap);
			} else {
				logger.error("errorCode={}", result);
				resultMap.put("RET_CODE", Integer.toString(result));
				resultMap.put("LEARNING_START_TIME", learningStartTime);
				resultMap.put("LEARNING_END_TIME", learningEndTime);
				return AppletResultUtils.buildResult(resultMap);
			}
		});
		logger.debug("[E] learn");
		return res;
	}

	/**
	 * Clears the native learned trackable; 0 means success.
	 */
	public String clearLearnedTrackable() {
		logger.debug("[S] clearLearnedTrackable");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int result = arDrawing.clearLearnedTrackable();

			if(result == 0) {
				return AppletResultUtils.buildResult(true);
			} else {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"clearLearnedTrackable 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] clearLearnedTrackable");
		return res;
	}

	/**
	 * The native call writes the size into the one-element array; its result code is only logged.
	 */
	private int getLearnedTrackableArraySize() {
		int[] size = new int[1];
		int result = arDrawing.getLearnedTrackableArraySize(size);
		logger.error("getLearnedTrackableArraySize. resultCd={}, size={}", result, size[0]);
		return size[0];
	}

	/**
	 * Allocates by the current native size and fills the buffer; the result code is logged and the
	 * buffer is returned either way.
	 */
	private byte[] getLearnedTrackableArray() {
		byte[] data = new byte[getLearnedTrackableArraySize()];
		int result = arDrawing.getLearnedTrackableArray(data);
		logger.info("getLearnedTrackableArray. resultCd={}", result);
		return data;
	}

	/**
	 * Hands the library's own learned array to its tracker, querying the size a second time for
	 * the length argument.
	 */
	public String setTrackingTrackableArray() {
		logger.debug("[S] setTrackingTrackableArray");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int result = arDrawing.setTrackingTrackableArray(getLearnedTrackableArray(), getLearnedTrackableArraySize());

			if (result == 0) {
				return AppletResultUtils.buildResult(true);
			} else {
				logger.error("errorCode={}", result);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"학습 데이터 입력 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] setTrackingTrackableArray");
		return res;
	}

	/**
	 * Starts the native tracker and on success marks tracking and sets a recognition delay of 500;
	 * unlike startTrackingProcess it loads no trackable.
	 */
	public String startTracking() {
		logger.debug("[S] startTracking");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			// Call Tracking code
			int result = arDrawing.startTracking();
			if (result == 0) {
				isTracking = true;
				logger.debug("startTracking result={}", result);
				result = arDrawing.setRecognitionDelay(500);
				logger.debug("setRecognitionDelay result={}", result);
				return AppletResultUtils.buildResult(true);
			} else {
				isTracking = false;
				logger.error("errorCode={}", result);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"추적 쓰레드 시작 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] startTracking");
		return res;
	}

	// learnModel등록 및 tracking 시작.
	public String startTrackingProcess() {
		logger.debug("[S] startTrackingProcess");
		// Cleared first so that only a not-ready player below re-arms the retry.
		isTrackingStartFlag = false;

		// Checks only the first controller in HashMap order: without a play runner it sets
		// isTrackingStartFlag so the addMedia start task retries, and returns an error; with no
		// media at all it goes straight on. It then starts the tracker, sets the delay and loads
		// learnModel's bytes; if loading fails the tracker is stopped again.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			// check to Initialize Video Player
			for (MediaController mediaController : mediaControllerMap.values()) {
				if (mediaController.getVideoPlayRunner() == null) {
					logger.info("media not found");

					isTrackingStartFlag = true;
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"영상이 재생 전입니다.");
				}
				break;
			}

			// Call Tracking code
			int result = arDrawing.startTracking();
			if (result == 0) {
				logger.debug("startTracking result={}", result);
				result = arDrawing.setRecognitionDelay(500);
				logger.debug("setRecognitionDelay result={}", result);
				result = arDrawing.setTrackingTrackableArray(learnModel.getLearnData(), learnModel.getLearnData().length);
				logger.debug("setTrackingTrackableArray result={}", result);

				if (result == 0) {
					isTracking = true;

					// Remembered for getCurrentLearnData.
					lastLearnData = learnModel.getLearnData();
					if (imageInfo != null)
						lastBufferedImage = imageInfo.getBufferedImage();

					// Tells the page that tracking has started.
					JSObjectHelper.call(this, "startedTracking");

					return AppletResultUtils.buildResult(true);
				} else {
					isTracking = false;
					arDrawing.stopTracking();
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"학습 데이터 입력 실패. ErrorCode:" + result);
				}
			} else {
				logger.error("errorCode={}", result);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"추적 쓰레드 시작 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] startTrackingProcess");
		return res;
	}

	/**
	 * Sends one frame from the first player to the tracker, tagged with imgIndex, which goes up
	 * after every call whatever the result.
	 */
	public String inputTrackingImage() {
		logger.debug("[S] inputTrackingImage");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int width = 0;
			int height = 0;
			byte[] rgbBytes = null;

			BufferedImage image = null;

			for (MediaController mediaController : mediaControllerMap.values()) {
				image	= mediaController.getVideoSurface().getImage();
				width	= image.getWidth();
				height	= image.getHeight();

				break;
			}

			logger.error("{}", imgIndex);

			int result = arDrawing.inputTrackingImage(ImageUtil.convertBufferedImage2RGB(image), width, height, 1, imgIndex);
			logger.info("result={}", result);
			imgIndex++;

			if (result == 0) {
				return AppletResultUtils.buildResult(true);
			} else {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"추적 이미지 입력 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] inputTrackingImage");
		return res;
	}

	/**
	 * Starts the periodic feeder on the first player only, with the current shapes and
	 * inputTrackingImageTerm; if it is already feeding nothing changes, so a new term waits for
	 * the next start.
	 */
	public void startInputTrackingImage() {
		logger.info("startInputTrackingImage");

		for (MediaController mediaController : mediaControllerMap.values()) {
			if (mediaController.isInputTrackingImage()) {
				logger.info("isInputTrackingImage() is true");
			} else {
				mediaController.startInputTrackingImage(this, arDrawing, posInfoList, inputTrackingImageTerm);
			}
			break;
		}
	}

	/**
	 * Gives the first player the current shapes, or sets isTrackingSetPosFlag when it has no play
	 * runner yet so the addMedia start task calls again.
	 */
	public void setInputTrackingPos () {

		logger.error("setInputTrackingPos");

		isTrackingSetPosFlag = false;
		for (MediaController mediaController : mediaControllerMap.values()) {
			if (mediaController.getVideoPlayRunner() == null) {
				logger.info("media not found");

				isTrackingSetPosFlag = true;
				return;
			}

			mediaController.setInputTrackingPos(posInfoList);
			break;
		}
	}

	/*
	 * AR 라이브러리 학습기 및 추적기 제거. 종료 시 실행.
	 */
	public void arMemoDestroy() {
		logger.debug("[S] arMemoDestroy");
		// Releases the native learner and tracker; callers get no result.
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			int result = arDrawing.destroy();

			if(result == 0) {
				return AppletResultUtils.buildResult(true);
			} else {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"학습기 및 추적기 제거 실패. ErrorCode:" + result);
			}
		});
		logger.debug("[E] arMemoDestroy");
	}

	/**
	 * Stops the feeder on every player that has one running, while startInputTrackingImage only
	 * starts the first.
	 */
	public void stopInputTrackingImage() {
		for (MediaController mediaController : mediaControllerMap.values()) {
			if (mediaController.isInputTrackingImage()) {
				mediaController.stopInputTrackingImage();
			}
		}
	}

	/**
	 * Stops frame feeding, clears the tracking trackable and then stops the tracker. If clearing
	 * fails it returns at once, leaving the tracker running and isTracking unchanged.
	 */
	public String stopTrackingProcess() {
		logger.debug("[S] stopTrackingProcess");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			int result;

			stopInputTrackingImage();

			result = arDrawing.clearTrackingTrackable();

			if (result != 0) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"clearTrackingTrackable 실패. ErrorCode:" + result);
			} else {
				isTracking = false;

				result = arDrawing.stopTracking();
				if(result == 0) {
					return AppletResultUtils.buildResult(true);
				} else {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"stopTracking 실패. ErrorCode:" + result);
				}
			}
		});
		logger.debug("[E] stopTrackingProcess");
		return res;
	}

	//=========Socket Data, FeatureKey
	public String sendToApplet(String str) {
		logger.debug("[S] sendToApplet");
		// Dispatches one JSON message by its COMMAND field, filling a Send2AppletModel from the
		// fields that command uses. Every field read with toString must be present, or the
		// NullPointerException leaves this method. Handled and unknown commands alike answer true.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			Map<String,Object> result;

			logger.debug("{}", str);
			result = new Gson().fromJson(str, Map.class);
			logger.debug("{}", result);

			Send2AppletModel send2AppletModel = new Send2AppletModel();
			send2AppletModel.setCommand(result.get("COMMAND").toString());

			logger.info("############################# {} #############################", send2AppletModel.getCommand());
			switch (send2AppletModel.getCommand()) {
				// A240 opens the socket to IP and, when connected, starts the receive loop on its
				// own thread, starts a fresh learnModel for this mobile number and view
				// (viewNum,viewIndex,viewType) and sends the A240 request. Without a channel
				// nothing else happens.
				case "A240" : // SOC 접속
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());

					socketProcess = new SocketProcess(result.get("IP").toString());

					if(socketProcess.getSocketChannel() != null) {
						socketThread = new SocketThread(this, socketProcess.getSocketChannel());
						packetRecvThread = new Thread(socketThread);
						packetRecvThread.start();

						System.out.println(send2AppletModel.getMobileNum());
						System.out.println(send2AppletModel.getViewNum() + "," + send2AppletModel.getViewIndex() + "," + send2AppletModel.getViewType());
						learnModel = new LearnModel(send2AppletModel.getMobileNum(), send2AppletModel.getViewNum() + "," + send2AppletModel.getViewIndex() + "," + send2AppletModel.getViewType());

						socketProcess.sendA240(send2AppletModel.getMobileNum(), send2AppletModel.getViewNum(), send2AppletModel.getViewIndex());
					}

					break;
				// B210 needs socketThread from an earlier A240; it only calls
				// setFirstAfterRecvCommand(true) on it.
				case "B210" : //ViewInfo
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());
					send2AppletModel.setPlayIndex(result.get("PLAY_INDEX").toString());
					send2AppletModel.setArStatus(result.get("AR_STATUS").toString());
					send2AppletModel.setOwnerKey(result.get("OWNER_KEY").toString());
					send2AppletModel.setOwnerNm(result.get("OWNER_NM").toString());
					send2AppletModel.setOwnerDeptNm(result.get("OWNER_DEPT_NM").toString());
					send2AppletModel.setArCnt(result.get("AR_CNT").toString());

					socketThread.setFirstAfterRecvCommand(true);
					break;
				// B211 stamps learnModel with the feature key and, unless that key is already in
				// history, uploads learn bytes, stroke bytes and JPEG bytes as parts 1, 2 and 3,
				// then adds a history entry with the trimmed key, image data URL, last shapes JSON
				// and imageInfo. It relies on an earlier getLearnableImage and learn.
				case "B211" : //학습등록
				{
					logger.error("!@#!@#!@#!@#!@#!@#!@#!@#!@#!!!@#@##@#@!!@#@#!@#!@#!@#!@#!@#!@#!!@#");
					logger.error("!@#!@#!@#!@#!@#!@#!@#!@#!@#  B211 !@#@!!@#@#!@#!@#!@#!@#!@#!@#!!@#");
					logger.error("!@#!@#!@#!@#!@#!@#!@#!@#!@#!!!@#@##@#@!!@#@#!@#!@#!@#!@#!@#!@#!!@#");
					logger.error("{}", result.get("FEATURE_KEY"));
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());
					send2AppletModel.setPlayIndex(result.get("PLAY_INDEX").toString());
					send2AppletModel.setFeatureKey(result.get("FEATURE_KEY").toString());

					learnModel.setKey(send2AppletModel.getFeatureKey());

					// featureKey가 이미 history에 있으면 전송하지 않고 끝남.
					boolean haveHistory = false;
					for (ArMemoHistory arMemoHistory : arMemoHistoryList.getHistoryList()) {
						if (arMemoHistory.getFeatureKey().equals(result.get("FEATURE_KEY"))) {
							haveHistory = true;
							break;
						}
					}

					// A key already in history sends nothing, so each memo is uploaded once per
					// history list.
					if (haveHistory)
						break;

					// 학습 데이터, 위치 정보, 이미지 전송.
					socketProcess.sendBinaryData(learnModel, learnModel.getLearnData(), 1);
					socketProcess.sendBinaryData(learnModel, learnModel.getStrokeByteList(), 2);
					socketProcess.sendBinaryData(learnModel, imageInfo.getBufferedImageBytes(), 3);

					String base64bytes = Base64.getEncoder().encodeToString(imageInfo.getBufferedImageBytes());	

					// history에 추가
					ArMemoHistory arMemoHistory = new ArMemoHistory();
					arMemoHistory.setFeatureKey(send2AppletModel.getFeatureKey().trim());
					arMemoHistory.setLearnData(learnModel.getLearnData());
					arMemoHistory.setImgData("data:image/jpg;base64, " + base64bytes);
					arMemoHistory.setPosData(lastSetPosInfoStr);
					arMemoHistory.setImageInfo(imageInfo);
					arMemoHistoryList.push(arMemoHistory);
				}
				break;
				// B212 stops any tracking, resets the page's input button, shows the update or
				// new-memo toast, and if the feature key is in history replays that memo and sets
				// DATA_CNT to 1. The reply to the page through recvFromApplet echoes the request
				// fields with DATA_CNT 0 or 1.
				case "B212" : //추적정보등록
				{
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());
					send2AppletModel.setPlayIndex(result.get("PLAY_INDEX").toString());
					send2AppletModel.setFeatureKey(result.get("FEATURE_KEY").toString());
					send2AppletModel.setDataCnt(result.get("DATA_CNT").toString());

					if (isTracking) {
						stopTrackingProcess();
					}

					JSObjectHelper.call(this, "resetToggleInputImageBtn");

					// B216에서 KEEP_OWNER가 "Y"였으면 업데이트 메시지
					if ("Y".equals(lastKeepOwner)) {
						JSObjectHelper.call(this, "toastPop", "AR메모가 업데이트 되었습니다.");
						lastKeepOwner = "N";
					} else {
						JSObjectHelper.call(this, "toastPop", "새로운 AR메모 서비스를 시작합니다.");
					}

					socketThread.setFirstAfterRecvCommand(true);

					int dataCnt = 0;

					// history hit시 작동
					logger.debug("##################################### recv FEATURE_KEY={}", result.get("FEATURE_KEY"));
					for (ArMemoHistory tmp : arMemoHistoryList.getHistoryList()) {
						logger.debug("##################################### getFeatureKey={}, {}", tmp.getFeatureKey(), result.get("FEATURE_KEY").equals(tmp.getFeatureKey()));
						if (result.get("FEATURE_KEY").equals(tmp.getFeatureKey())) {
							arMemoHistoryList.get(tmp.getFeatureKey(), false);

							dataCnt = 1;
							// Shapes first, then learn bytes, then the start, because
							// startTrackingProcess reads learnModel's bytes.
							setPosInfo(tmp.getPosData());
							learnModel.setLearnData(tmp.getLearnData());

							startTrackingProcess();
							break;				
						}
					}

					HashMap<String, String> resultMap = new HashMap<>();

					resultMap.put("COMMAND", result.get("COMMAND").toString());
					resultMap.put("MOBILE_NUM", result.get("MOBILE_NUM").toString());
					resultMap.put("VIEW_TYPE", result.get("VIEW_TYPE").toString());
					resultMap.put("VIEW_NUM", result.get("VIEW_NUM").toString());
					resultMap.put("VIEW_INDEX", result.get("VIEW_INDEX").toString());
					resultMap.put("PLAY_INDEX", result.get("PLAY_INDEX").toString());
					resultMap.put("FEATURE_KEY", result.get("FEATURE_KEY").toString());
					resultMap.put("DATA_CNT", Integer.toString(dataCnt));

					logger.debug("################################################ B212 recvFromApplet");
					logger.debug("{}", resultMap);
					logger.debug("{}", new JSONObject(resultMap).toString());
					JSObjectHelper.call(this, "recvFromApplet", new JSONObject(resultMap).toString());
					logger.debug("================================================ B212 recvFromApplet");
				}
				break;
				// B212# loads a recorded-playback memo from vodArMemoHashMap; an unknown key gives
				// a null memo and the NullPointerException leaves this method.
				case "B212#" :
				{
					logger.debug("hashmapSize={}", vodArMemoHashMap.size());
					String featureKey = result.get("FEATURE_KEY").toString();
					logger.debug("featureKey={}", featureKey);
					VodArMemo vodArMemo = vodArMemoHashMap.get(featureKey);
					logger.debug("vodArMemo={}", vodArMemo);

					setPosInfo(vodArMemo.getPosData());
					learnModel.setLearnData(vodArMemo.getLearnData());

					startTrackingProcess();
				}
				break;
				// B214 with AR_CNT 0 pushes the local history to the page; otherwise the count
				// goes to the receive loop, which needs an earlier A240.
				case "B214" :
				{
					logger.debug("{}", send2AppletModel);
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());
					send2AppletModel.setPlayIndex(result.get("PLAY_INDEX").toString());
					send2AppletModel.setFeatureKey(result.get("FEATURE_KEY_LIST").toString());
					send2AppletModel.setArCnt(result.get("AR_CNT").toString());

					int arCnt = Integer.parseInt(result.get("AR_CNT").toString());
					logger.info("arCnt={}", arCnt);

					if (arCnt == 0) {
						getHistoryList();
					} else {
						socketThread.setArCnt(arCnt);
					}
				}
				break;
				// B214# with no keys tells the page to start the video; otherwise it opens a new
				// socket, stops any old receive thread, starts a receive loop set to VOD mode
				// before its thread runs, and sends A241 with the key count and the keys joined by
				// commas.
				case "B214#" :
				{
					send2AppletModel.setFeatureKeyList((List<String>)result.get("FEATURE_KEY_LIST"));
					logger.debug("{}", send2AppletModel.getFeatureKeyList());
					logger.debug("{}", send2AppletModel.getFeatureKeyList().toString());
					logger.debug("{}", send2AppletModel.getFeatureKeyList().toString().substring(1, send2AppletModel.getFeatureKeyList().toString().length()-1));

					vodArMemoHashMap.clear();

					if (send2AppletModel.getFeatureKeyList().size() == 0) {
						logger.debug("FEATURE_KEY_LIST=0");
						logger.debug("[S] call autoStartVideo");
						JSObjectHelper.call(this, "autoStartVideo");
						logger.debug("[E] call autoStartVideo");
					} else {
						logger.debug("{}", send2AppletModel.getFeatureKeyList().size());
						logger.debug("{}", send2AppletModel.getFeatureKeyList().toString().substring(1, send2AppletModel.getFeatureKeyList().toString().length()-1));

						socketProcess = new SocketProcess(result.get("IP").toString());
						if(socketProcess.getSocketChannel() != null) {
							if (packetRecvThread != null) {
								packetRecvThread.stop();
							}

							socketThread = new SocketThread(this, socketProcess.getSocketChannel());
							// 응답이 먼저 와도 VOD 데이터로 받도록 수신 스레드 시작 전에 설정
							socketThread.setVodArCnt(send2AppletModel.getFeatureKeyList().size());
							socketThread.setVodData(true);
							packetRecvThread = new Thread(socketThread);
							packetRecvThread.start();

							// The list [k1, k2] prints as [k1, k2]; dropping the brackets and the
							// spaces gives k1,k2.
							socketProcess.sendA241(send2AppletModel.getFeatureKeyList().size(), 
									send2AppletModel.getFeatureKeyList().toString().substring(1, send2AppletModel.getFeatureKeyList().toString().length()-1).replace(" ", ""));
						}
					}
				}
				break;
				// B216 keeps KEEP_OWNER for the next B212. There is no break, so control falls
				// into B220, which only breaks.
				case "B216" :
				{
					send2AppletModel.setMobileNum(result.get("MOBILE_NUM").toString());
					send2AppletModel.setViewType(result.get("VIEW_TYPE").toString());
					send2AppletModel.setViewNum(result.get("VIEW_NUM").toString());
					send2AppletModel.setViewIndex(result.get("VIEW_INDEX").toString());
					send2AppletModel.setPlayIndex(result.get("PLAY_INDEX").toString());
					send2AppletModel.setKeepOwner(result.get("KEEP_OWNER").toString());

					// B212 수신 시 메시지 선택에 사용
					lastKeepOwner = result.get("KEEP_OWNER").toString();
				}
				case "B220" :
					break;
				// B216# ends AR memo tracking.
				case "B216#" : //AR메모 추적을 종료함.
				{
					stopTrackingProcess();
				}
				break;
				// B510: isOn is true only when CAMERA_ANGLE is the string 0. While tracking it
				// turns the first player's frame feeding on or off and tells the page; otherwise
				// it only toggles the page's AR button.
				case "B510" : // CameraInfo 전송..
				{
					CameraInfoModel cameraInfoModel = new CameraInfoModel();

					cameraInfoModel.setCtnDevice(result.get("CTN_DEVICE").toString());
					cameraInfoModel.setMobileNum(result.get("MOBILE_NUM").toString());
					cameraInfoModel.setvBitrate(result.get("V_BITRATE").toString());
					cameraInfoModel.setFps(result.get("FPS").toString());
					cameraInfoModel.setvWidth(result.get("V_WIDTH").toString());
					cameraInfoModel.setvHeight(result.get("V_HEIGHT").toString());
					cameraInfoModel.setCameraType(result.get("CAMERA_TYPE").toString());
					cameraInfoModel.setCameraModel(result.get("CAMERA_MODEL").toString());
					cameraInfoModel.setConnectType(result.get("CONNECT_TYPE").toString());
					cameraInfoModel.setCameraAngle(result.get("CAMERA_ANGLE").toString());

					logger.debug("getCameraAngle={}", cameraInfoModel.getCameraAngle());
					boolean isOn = "0".equals(cameraInfoModel.getCameraAngle());

					if (isTracking) {
						JSObjectHelper.call(this, "inputTrackingImageOnOff", isOn);

						if (isOn) {
							startInputTrackingImage();
						} else {
							stopInputTrackingImage();
						}
					} else {
						JSObjectHelper.call(this, "arBtnOnOff", isOn);					
					}
				}
				break;
				default :
					logger.error("default!!!. {}!!!", send2AppletModel.getCommand());
					break;
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] sendToApplet");
		return res;
	}

	/**
	 * Resets the first player's horizontal resize value to null; no media gives
	 * REQ_PARAM_NOT_EXIST.
	 */
	public String initResizeValue() {

		logger.debug("[S] initResizeValue");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {


			MediaController mediaController = null;
			for (MediaController item : mediaControllerMap.values()) {
				mediaController = item;

				break;
			}

			if(mediaController == null) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_REQ_PARAM_NOT_EXIST, "영상 정보를 찾을 수 없습니다.");
			}

			mediaController.getVideoSurface().setResizeXPer(null);

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] initResizeValue");
		return res;


	}

	public boolean isTracking() {
		logger.debug("isTracking={}", isTracking);
		return isTracking;
	}

	/**
	 * Debug dump for a tracking failure: the frame as JPEG and the current learn bytes under
	 * debug/trackingFail, both prefixed with the same milliseconds so the two files pair up. Write
	 * errors are only printed.
	 */
	public void setFile(BufferedImage bufferedImage) {
		logger.debug("[S] setFile");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			String prefixFileNm = System.currentTimeMillis() + "_";

			File outputfile = new File(prefixDebug + "/trackingFail/" + prefixFileNm + "inputImage.jpg"); 

			try { 
				ImageIO.write(bufferedImage, "jpg", outputfile); 
			} catch (IOException e) { 
				e.printStackTrace(); 
			}

			try {
				FileOutputStream output = new FileOutputStream(prefixDebug + "/trackingFail/" + prefixFileNm + "learnData");
				output.write(learnModel.getLearnData());
				output.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] setFile");
	}

	/**
	 * Writes the frame as JPEG and as raw RGB bytes under debug/inputTrackingImage/<folderNm>,
	 * creating that folder when missing.
	 */
	public void setFile(BufferedImage bufferedImage, String folderNm, String fileNm) {
		logger.debug("[S] setFile");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			File dir = new File(prefixDebug + "/inputTrackingImage/" + folderNm);
			if (!dir.exists()){

				dir.mkdirs();
				logger.info("create " + folderNm + " directory");
			}

			File outputfile = new File(prefixDebug + "/inputTrackingImage/" + folderNm + "/" + fileNm + ".jpg"); 

			try { 
				ImageIO.write(bufferedImage, "jpg", outputfile); 	

				try (FileOutputStream outputImgData = new FileOutputStream(prefixDebug + "/inputTrackingImage/" + folderNm + "/" + fileNm + ".rgb")) {
					byte[] tmpByteArray = ImageUtil.convertBufferedImage2RGB(bufferedImage);
					outputImgData.write(tmpByteArray);
				}
			} catch (IOException e) { 
				e.printStackTrace(); 
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] setFile");

	}

	/**
	 * Writes the nine matrix values separated by spaces when result is 0, else result=<code>, into
	 * a .txt beside the image setFile saved with the same folder and name.
	 */
	public void printMatrix (String folderNm, String fileNm, float[] transformMatrix3x3, int result) {
		logger.debug("[S] printMatrix");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			try { 

				PrintWriter out = new PrintWriter(prefixDebug + "/inputTrackingImage/" + folderNm + "/" + fileNm + ".txt");

				String str = "";
				if (result == 0) {
					for (int i = 0; i < transformMatrix3x3.length; i++) {
						str += Float.toString(transformMatrix3x3[i]) + " ";
					}
				} else {
					str = "result=" + result;
				}

				out.println(str);
				out.close();

			} catch (IOException e) {
				e.printStackTrace(); 
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] printMatrix");

	}

	/**
	 * Sends the history to the page: initHistoryList, then for each entry its image, shapes JSON
	 * and key, then loadHistoryList. The three push calls per entry keep the page's lists aligned
	 * by index.
	 */
	public void getHistoryList() {
		logger.debug("[S] getHistoryList");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			JSObjectHelper.call(this, "initHistoryList");

			for (ArMemoHistory arMemoHistory : arMemoHistoryList.getHistoryList()) {
				JSObjectHelper.call(this, "pushOriginalImage", arMemoHistory.getImgData());
				JSObjectHelper.call(this, "pushPosInfo", arMemoHistory.getPosData());
				JSObjectHelper.call(this, "pushFeatureKeyList", arMemoHistory.getFeatureKey());
			}

			JSObjectHelper.call(this, "loadHistoryList");

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] getHistoryList");
	}

	/**
	 * Sends the key list and the count, then asks the page to pass them on.
	 */
	public void getFeatureKeyList () {
		logger.debug("[S] getFeatureKeyList");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			JSObjectHelper.call(this, "setFeatureKeyList", arMemoHistoryList.getFeatureKeyList());
			JSObjectHelper.call(this, "setFeatureKeyCount", arMemoHistoryList.getHistoryList().size());

			JSObjectHelper.call(this, "sendFeatureKeyInfo");

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] getFeatureKeyList");
	}

	/**
	 * Restores one history entry as the current memo (imageInfo, shapes, key and learn bytes) and
	 * starts tracking. The method is void, so an unknown key returns silently.
	 */
	public void startHistoryTracking (String featureKey) {
		logger.debug("[S] startHistoryTracking");
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			ArMemoHistory arMemoHistory = arMemoHistoryList.get(featureKey, false);

			if (arMemoHistory == null) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_REQ_PARAM_NOT_EXIST, "key 정보를 찾을 수 없습니다.");
			}

			imageInfo = arMemoHistory.getImageInfo();

			setPosInfo(arMemoHistory.getPosData());

			learnModel.setKey(featureKey);
			learnModel.setLearnData(arMemoHistory.getLearnData());

			startTrackingProcess();

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] startHistoryTracking");
	}

	/**
	 * Makes a history entry's image the current imageInfo, so a following learn trains on that
	 * image; other state is left as it is.
	 */
	public void setModifyHistoryData(String featureKey) {
		logger.debug("[S] setModifyHistoryData. featureKey={}", featureKey);
		AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			ArMemoHistory arMemoHistory = arMemoHistoryList.get(featureKey, true);

			if (arMemoHistory == null) {
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_REQ_PARAM_NOT_EXIST, "key 정보를 찾을 수 없습니다.");
			}
			logger.error("################## {}", arMemoHistory.getImageInfo());
			imageInfo = arMemoHistory.getImageInfo();

			return AppletResultUtils.buildResult(true);
		});
		logger.debug("[E] setModifyHistoryData");
	}

	/*
	 * 추가된 미디어 개수 반환.
	 */
	public String getPlayMediaCount() {
		logger.info(" [S] getPlayMediaCount.");
		// Counts controllers in the map, including those whose player is still starting.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				if (mediaControllerMap == null || mediaControllerMap.isEmpty()) {
					return AppletResultUtils.buildResult("0");
				} else {
					return AppletResultUtils.buildResult(String.valueOf(mediaControllerMap.values().size()));
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] getPlayMediaCount.");
		return res;
	}
	
	/**
	 * Reports how many panels the frame's grid holds.
	 */
	public String getPanelCount() {
		logger.info(" [S] getPanelCount.");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				return AppletResultUtils.buildResult(String.valueOf(mediaFrame.getPanelCount()));
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] getPanelCount.");
		return res;
	}
	
	/*
	 * 디버그용. 저장된 학습 데이터와 이미지로 추적 결과를 그려 파일로 저장.
	 */
	public String getMatrix(int num, int width, int height) {
		logger.info(" [S] getPanelCount. {}", num);
		// Offline tracking check from files under debug/matrix: posInfo.txt goes through
		// setPosInfo, learnData is loaded into a fresh tracker, and images/1.jpg to
		// images/<num>.jpg are fed in turn with a 100 ms wait before reading the 3x3 result. When
		// a result is 0 the shapes are drawn through that matrix and output/<i>.bmp is saved with
		// i zero-based, so 1.jpg becomes 0.bmp. Tracking is stopped at the end.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				Path posInfoFile = Paths.get(prefixDebug + "/matrix/posInfo.txt");
				byte[] posInfoBytes = Files.readAllBytes(posInfoFile);
				String posInfoStr = new String(posInfoBytes, 0, posInfoBytes.length);
				// If no player has reported a size yet, setPosInfo only stores the string and
				// posInfoList keeps its previous value.
				setPosInfo(posInfoStr);
				
				Path fileLocation = Paths.get(prefixDebug + "/matrix/learnData");
				byte[] data = Files.readAllBytes(fileLocation);
				
				int result = arDrawing.startTracking();
				if (result == 0) {
					logger.debug("startTracking result={}", result);
					result = arDrawing.setRecognitionDelay(500);
					logger.debug("setRecognitionDelay result={}", result);
					result = arDrawing.setTrackingTrackableArray(data, data.length);
					logger.debug("setTrackingTrackableArray result={}", result);

					if (result == 0) {
						isTracking = true;
						for (int i = 0; i < num; i++) {
							Path pathJpg = Paths.get(prefixDebug + "/matrix/images/" + (i + 1) + ".jpg");
							byte[] byteArray = Files.readAllBytes(pathJpg);
							BufferedImage bufferedImage = ImageUtil.createImageFromBytes(byteArray);
							
							// indexImg is declared inside the loop, so every image is fed with
							// index 0.
							int indexImg = 0;
							// width and height are the caller's arguments, not the image's own
							// size, so they must match the files.
							arDrawing.inputTrackingImage(ImageUtil.convertBufferedImage2RGB(bufferedImage), width, height, 1, indexImg++);
							Thread.sleep(100);
							
							float[] transformMatrix3x3 = new float[9];
							int[] time = new int[1];
							int[] indexVal = new int[1];
							result = arDrawing.getTrackingResult(transformMatrix3x3, time, indexVal);
							logger.debug("result={}, time={}, index={}, resultArray={}", result, time, indexVal, Arrays.toString(transformMatrix3x3));
							JSObjectHelper.call(this, "recvFromApplet", "[debug] fileNm=" + (i+1) + ".jpg, matrix=" + Arrays.toString(transformMatrix3x3));
							List<PosInfo> resultList = new ArrayList<>();

							if (result == 0) {
		 						int z = 1;
								Graphics2D g = bufferedImage.createGraphics();

								if (posInfoList != null && result == 0) {
									for (PosInfo items : posInfoList) {
										PosInfo resultPosInfo = new PosInfo();
										resultPosInfo.setColor(items.getColor());
										resultPosInfo.setType(items.getType());
										resultPosInfo.setText(items.getText());
										resultPosInfo.setStrokeWidth(items.getStrokeWidth());

										List<HashMap<String, Object>> rList = new ArrayList<>();
										if ("text".equals(items.getType())) {
											HashMap<String, Object> tmp = new HashMap<>();
											HashMap<String, Object> startPoint = items.getPosList().get(0);
											HashMap<String, Object> endPoint = items.getPosList().get(1);

											// Text is anchored at the bottom centre of its two
											// points: (100,50) and (200,90) give anchor (150,90),
											// width 100 and height 40. The angle comes from
											// MathUtil.getRotation between the mapped anchor and
											// the mapped end point.
											int x = ((int) startPoint.get("x") + (int) endPoint.get("x")) / 2;
											int y = (int) endPoint.get("y");

											// Homogeneous projection: with the identity matrix
											// (1,0,0,0,1,0,0,0,1) the point (40,30) maps to
											// itself, and with m2 set to 10 and m5 to -5 it maps
											// to (50,25).
											float rz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];

											float rx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rz;
											float ry = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rz 	;	

											tmp.put("x", (int)rx);
											tmp.put("y", (int)ry);
											tmp.put("width", Math.abs(((int) startPoint.get("x") - (int)endPoint.get("x"))));
											tmp.put("height", Math.abs(((int) startPoint.get("y") - (int)endPoint.get("y"))));

											x = (int) endPoint.get("x");
											y = (int) endPoint.get("y");

											float rbz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];

											float rbx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rbz;
											float rby = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rbz 	;

											double radius = MathUtil.getRotation(rx, ry, rbx, rby);

											tmp.put("radius", radius);
											rList.add(tmp);
										} else {
											for (HashMap<String, Object> item : items.getPosList()) {
												int x	= (int) item.get("x");
												int y	= (int) item.get("y");

												float rz = x * transformMatrix3x3[6] + y * transformMatrix3x3[7] + z * transformMatrix3x3[8];

												float rx = (x * transformMatrix3x3[0] + y * transformMatrix3x3[1] + z * transformMatrix3x3[2]) / rz;
												float ry = (x * transformMatrix3x3[3] + y * transformMatrix3x3[4] + z * transformMatrix3x3[5]) / rz 	;

												HashMap<String, Object> tmp = new HashMap<>();
												tmp.put("x", (int)rx);
												tmp.put("y", (int)ry);
												rList.add(tmp);
											}
										}

										resultPosInfo.setTransformMatrix3x3(transformMatrix3x3);
										resultPosInfo.setPosList(rList);
										resultList.add(resultPosInfo);
									}

									List<PosInfo> textPosInfoList = new ArrayList<>();
									List<PosInfo> figureList = new ArrayList<>();

									if (resultList != null) {
										for (PosInfo item : resultList) {
											if ("text".equals(item.getType())) {
												textPosInfoList.add(item);
											} else {
												figureList.add(item);
											}
										}
									}

									// Scale factors are fixed at 1 here, so shapes are drawn at
									// the mapped coordinates.
									int resizeXPer = 1;
									int resizeYPer = 1;

									if (!figureList.isEmpty()) {
										// Figures are drawn on a transparent layer the size of the
										// applet, which is then drawn onto the frame stretched to
										// that size.
										BufferedImage tmp = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);

										Graphics2D graphics2D = tmp.createGraphics();
										graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
										graphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
										graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

										for (PosInfo items : figureList) {
											graphics2D.setColor(items.getColor());

											int strokeSize;
											// Stroke width 1, 2 or anything else becomes 4, 7 or
											// 10 pixels.
											if (items.getStrokeWidth() == 1) {
												strokeSize = 4;
											} else if (items.getStrokeWidth() == 2) {
												strokeSize = 7;
											} else {
												strokeSize = 10;
											}

											int posLen = items.getPosList().size();
											int[] xList = new int[posLen];
											int[] yList = new int[posLen];
											int index = 0;

											switch (items.getType()) {
												case "rectangle" :
													graphics2D.setStroke(new BasicStroke(strokeSize * resizeXPer, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));

													GeneralPath path = new GeneralPath();
													HashMap<String, Object> firstPos = items.getPosList().get(0);
													int firstX	= (int) firstPos.get("x") * resizeXPer;
													int firstY	= (int) firstPos.get("y") * resizeYPer;

													path.moveTo(firstX, firstY);
													for (HashMap<String, Object> item : items.getPosList()) {
														xList[index] = (int) Math.floor((int) item.get("x") * resizeXPer);
														yList[index] = (int) Math.floor((int) item.get("y") * resizeYPer);

														index++;
													}

													graphics2D.drawPolygon(xList, yList, posLen);
													break;
												// The eight circle points (corners and edge
												// midpoints of the bounding square) become four
												// cubic curves starting at the left midpoint, point
												// 7: each curve uses the current point and the next
												// corner as controls and ends on the next midpoint,
												// giving a rounded closed outline.
												case "circle" :
													graphics2D.setStroke(new BasicStroke(strokeSize * resizeXPer));

													int[] circleX = new int[8];
													int[] circleY = new int[8];

													for (int i2 = 0; i2 < items.getPosList().size(); i2++) {
														HashMap<String, Object> item =items.getPosList().get(i2);

														circleX[i2]  = (int) Math.floor((int)item.get("x") * resizeXPer);
														circleY[i2] = (int) Math.floor((int)item.get("y") * resizeYPer);
													}

													GeneralPath generalPath= new GeneralPath();
													generalPath.moveTo(circleX[7], circleY[7]);
													generalPath.curveTo(circleX[7], circleY[7], circleX[0], circleY[0], circleX[1], circleY[1]);
													generalPath.curveTo(circleX[1], circleY[1], circleX[2], circleY[2], circleX[3], circleY[3]);
													generalPath.curveTo(circleX[3], circleY[3], circleX[4], circleY[4], circleX[5], circleY[5]);
													generalPath.curveTo(circleX[5], circleY[5], circleX[6], circleY[6], circleX[7], circleY[7]);
													generalPath.closePath();
													graphics2D.draw(generalPath);

													break;
												default :
													if ("pencil".equals(items.getType())) {
														graphics2D.setStroke(new BasicStroke(strokeSize * resizeXPer, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
													} else {
														graphics2D.setStroke(new BasicStroke(strokeSize * resizeXPer, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
													}

													for (HashMap<String, Object> item : items.getPosList()) {
														xList[index] = (int) Math.floor((int) item.get("x") * resizeXPer);
														yList[index] = (int) Math.floor((int) item.get("y") * resizeYPer);

														index++;
													}

													// The arrow head is a filled triangle at the tip
													// with a 60 degree opening, its sides leaving the
													// tip backwards at the line angle plus and minus 30
													// degrees with length strokeSize times 3. For a line
													// (0,0) to (100,0) with strokeSize 4 the length is
													// 12 and the base points are about (89,6) and
													// (89,-6).
													if ("arrow".equals(items.getType())) {
														int lastPosX = xList[posLen-1];
														int lastPosY = yList[posLen-1];

														float	radius		= strokeSize * 6 / 2.0f;
														float	angle		= 60.0f;
														float	anglerad	= (float) (Math.PI * angle / 180.0f);
														float	lineangle	= (float) Math.atan2(lastPosY - yList[0], lastPosX - xList[0]);
														int[]	tmpX		= new int[4];
														int[]	tmpY		= new int[4];

														tmpX[0] = lastPosX;
														tmpY[0] = lastPosY;
														tmpX[1] = (int) (lastPosX - radius * Math.cos(lineangle - (anglerad / 2.0)));
														tmpY[1] = (int) (lastPosY - radius * Math.sin(lineangle - (anglerad / 2.0)));
														tmpX[2] = (int) (lastPosX - radius * Math.cos(lineangle + (anglerad / 2.0)));
														tmpY[2] = (int) (lastPosY - radius * Math.sin(lineangle + (anglerad / 2.0)));
														tmpX[3] = lastPosX;
														tmpY[3] = lastPosY;

														graphics2D.fillPolygon(tmpX, tmpY, 4);
														graphics2D.drawPolygon(tmpX, tmpY, 4);

														// The line's last point moves to the head's centroid
														// so the line ends inside the head: about (92,0) in
														// that example.
														xList[posLen-1] = (tmpX[0] + tmpX[1] + tmpX[2]) / 3;
														yList[posLen-1] = (tmpY[0] + tmpY[1] + tmpY[2]) / 3;
													}
													graphics2D.drawPolyline(xList, yList, posLen);
													break;
											}
										}
										g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
										g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
										g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
										g.drawImage(tmp, 0, 0, getWidth(), getHeight(), this);
									}

									if (!textPosInfoList.isEmpty()) {
										for (PosInfo item : textPosInfoList) {
											if (item.getText() == null)
												continue;

											BufferedImage tmp = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_ARGB);
											Graphics2D graphics2D = tmp.createGraphics();
											graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
											graphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
											graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

											int fontSize;
											int marginX;
											int marginY = 0;
											int lineHeight;

											// Font size and margins follow stroke width: 1 gives
											// 40 px, 2 gives 50 and anything else 60; line spacing
											// is the font size plus 1.
											if (item.getStrokeWidth() == 1) {
												fontSize = 40;
												marginX = 2;
												marginY = -4;
												lineHeight = fontSize + 1;
											} else if (item.getStrokeWidth() == 2) {
												fontSize = 50;
												marginX = 1;
												marginY = 5;
												lineHeight = fontSize + 1;
											} else {
												fontSize = 60;
												marginX = 1;
												marginY = 15;
												lineHeight = fontSize + 1;
											}

											graphics2D.setColor(item.getColor());
											graphics2D.setFont(new Font("맑은 고딕", Font.PLAIN, fontSize));
											// The text layer is rotated about the mapped anchor by
											// the angle from getRotation.
											graphics2D.rotate((double)item.getPosList().get(0).get("radius"), (int)item.getPosList().get(0).get("x"), (int)item.getPosList().get(0).get("y"));

											try {
												String[] strList = new String(item.getText().getBytes("utf-8"), "utf-8").split("\n");

												int x,y;
												int startX = (int)item.getPosList().get(0).get("x") - (int)item.getPosList().get(0).get("width") / 2;
												int startY = (int)item.getPosList().get(0).get("y") - (int)item.getPosList().get(0).get("height") + 40;

												for (int ii = 0; ii < strList.length; ii++) {
													x = startX + marginX;
													y = startY + (ii * lineHeight) + marginY;

													String str = strList[ii];

													graphics2D.drawString(str, x, y);
												}
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
											// Each text entry gets its own layer, drawn onto the
											// frame image after the figures.
											g.drawImage(tmp, 0, 0, getWidth(), getHeight(), this);
										}
									}
								}
								File outputfile = new File(prefixDebug + "/matrix/output/" + i + ".bmp"); 
								ImageIO.write(bufferedImage, "bmp", outputfile); 
							}
						}

						// The tracker started above is cleared and stopped once every image has
						// been processed.
						stopTrackingProcess();
						return AppletResultUtils.buildResult(true);
					} else {
						isTracking = false;
						arDrawing.stopTracking();
						return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"학습 데이터 입력 실패. ErrorCode:" + result);
					}
				} else {
					logger.error("errorCode={}", result);
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ARMEMO_ETC_UNKNOWN ,"추적 쓰레드 시작 실패. ErrorCode:" + result);
				}		

			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());

			}
		});
		logger.info(" [E] getPanelCount.");
		return res;
	}

	/**
	 * Turns on input-image debugging for the first player only and answers true.
	 */
	public boolean setInputImgDebug() {
		logger.info(" [S] setInputImgDebug");

		for (MediaController mediaController : mediaControllerMap.values()) {
			mediaController.setInputImgDebug();

			break;
		}

		logger.info(" [E] setInputImgDebug");

		return true;
	}

	/**
	 * Dumps the bytes and image remembered by the last successful startTrackingProcess into debug
	 * as currentLearnData, currentLearnImage.bmp and raw RGB currentLearnImage; answers false if
	 * tracking has not started. IO errors are printed and the answer is still true.
	 */
	public String getCurrentLearnData() {
		logger.info(" [S] getCurrentLearnData");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			String prefixFileNm = System.currentTimeMillis() + "_";
			try {

				if (lastLearnData == null) {
					return AppletResultUtils.buildResult(false);
				}

				try (FileOutputStream output = new FileOutputStream(prefixDebug + "/currentLearnData")) {
					output.write(lastLearnData);
				}

				File outputfile = new File(prefixDebug + "/currentLearnImage.bmp"); 
				ImageIO.write(lastBufferedImage, "bmp", outputfile); 

				try (FileOutputStream outputImgData = new FileOutputStream(prefixDebug + "/currentLearnImage")) {
					byte[] tmpByteArray = ImageUtil.convertBufferedImage2RGB(lastBufferedImage);
					outputImgData.write(tmpByteArray);
				}
			} catch(IOException e) {
				e.printStackTrace();
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] getCurrentLearnData");

		return res;
	}

	/**
	 * Stores the feeder interval; it takes effect at the next startInputTrackingImage.
	 */
	public String setInputTrackingImageTerm(int term) {
		logger.info(" [S] setInputTrackingImageTerm. {}", term);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try{
				inputTrackingImageTerm = term;
			} catch(Exception e) {
				e.printStackTrace();
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setInputTrackingImageTerm");

		return res;
	}

	/**
	 * Saves a page-drawn image from a data URL as AR_IMAGE/<ctn>-<yyyyMMdd_HHmmss>.jpg; only the
	 * part after the first comma is decoded.
	 */
	public String saveHistoryImage(String ctn, String str) {
		logger.info(" [S] saveHistoryImage");
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {

			try {
				String imgData = str.split(",")[1];
				byte[] data = Base64.getDecoder().decode(imgData);
				BufferedImage img = ImageUtil.createImageFromBytes(data);

				// Painted onto a white RGB image because JPEG has no alpha channel, so transparent
				// pixels come out white.
				BufferedImage newBufferedImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
				newBufferedImage.createGraphics().drawImage(img, 0, 0, Color.WHITE, null);

				File imageDir = new File(arMemoFilePath + "/AR_IMAGE/").getCanonicalFile();
				File outputfile = new File(arMemoFilePath 
						+ "/AR_IMAGE/" 
						+ ctn 
						+ "-" 
						+ historyImageDt.format(new Date()) + ".jpg").getCanonicalFile(); 
				// Both paths are made canonical and the file must sit under AR_IMAGE, so a ctn
				// such as ../x, which resolves outside it, is refused.
				if (!outputfile.toPath().startsWith(imageDir.toPath())) {
					return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_STORAGE_INVALID_PATH, "'" + ctn + "' is not valid name for history image.");
				}
				ImageIO.write(newBufferedImage, "jpg", outputfile);

			} catch (IOException e) {
				e.printStackTrace(); 
				return AppletResultUtils.buildErrorResult(AppletResultConst.RES_CD_ETC_UNKNOWN, e.getMessage());
			}

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] saveHistoryImage");

		return res;
	}

	/**
	 * Pauses only players whose surface has focus.
	 */
	public void pause() {
		logger.debug("pause");
		for (MediaController mediaController : mediaControllerMap.values()) {
			if (mediaController.getVideoSurface() != null && mediaController.getVideoSurface().isFocused()) {
				mediaController.pause();
			}
		}
	}

	/**
	 * Resumes only players whose surface has focus.
	 */
	public void play() {
		logger.debug("play");
		for (MediaController mediaController : mediaControllerMap.values()) {
			if (mediaController.getVideoSurface() != null && mediaController.getVideoSurface().isFocused()) {
				mediaController.play();
			}
		}
	}

	/**
	 * Stores the decode interval passed to players started after this call.
	 */
	public String setImgDecodeTerm(int term) {
		logger.info(" [S] setImgDecodeTerm. {}", term);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			try {
				imageDecodeTerm = term;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setImgDecodeTerm");
		return res;
	}

	public String setVODPlayTime(int sec) {
		logger.info(" [S] setVODPlayTime. {}", sec);
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			return AppletResultUtils.buildResult(true);
		});

		logger.info(" [E] setVODPlayTime");

		return res;
	}

	// Java debug mode on/off.
	public String setDebugMode(boolean isDebugMode) {
		logger.info(" [S] setDebug. {}", isDebugMode);
		// Enabling creates every debug folder the dump methods write into; disabling only clears
		// the flag and leaves files and folders in place.
		String res = AccessController.doPrivileged((PrivilegedAction<String>) () -> {
			if (isDebugMode) {
				File dir = new File(prefixDebug);
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create debug directory");
				}

				dir = new File(prefixDebug + "/inputTrackingImage");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create inputTrackingImage directory");
				}

				dir = new File(prefixDebug + "/recv");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create recv directory");
				}

				dir = new File(prefixDebug + "/trackingFail");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create trackingFail directory");
				}

				dir = new File(prefixDebug + "/historyIamge");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create historyIamge directory");
				}

				dir = new File(prefixDebug + "/matrix");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create matrix directory");
				}

				dir = new File(prefixDebug + "/matrix/images");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create images directory");
				}

				dir = new File(prefixDebug + "/matrix/output");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create images directory");
				}

				dir = new File(prefixDebug + "/learn");
				if (!dir.exists()){
					dir.mkdirs();
					logger.info("create learn directory");
				}
			}

			this.isDebugMode = isDebugMode;

			return AppletResultUtils.buildResult(true);
		});
		logger.info(" [E] setVodLearnData");

		return res;
	}
}

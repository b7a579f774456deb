/*
 * Shows video frames in a Swing panel and paints annotation overlays on them. Callers pass frames
 * to drawImage and annotations to setPosInfoList, and drawImage and setFocused each queue this
 * Runnable on the event thread, whose run only calls repaint. paintComponent draws the chosen
 * region of the latest frame and derives the frame-to-panel scale from it. It scales figure points
 * by that value, while text is drawn in frame coordinates on a frame-sized layer that is stretched
 * to the panel. Until the first frame arrives a loading animation fills the panel, and after that
 * a missing frame leaves plain background.
 */
package com.priralio.ltelcs.pcviewer.view.component;

import com.priralio.ltelcs.pcviewer.common.config.PropertiesHelper;
import com.priralio.ltelcs.pcviewer.common.utils.FileUtil;
import com.priralio.ltelcs.pcviewer.common.utils.ImageUtil;
import com.priralio.ltelcs.pcviewer.domain.canvas.PosInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSurface extends JPanel implements Runnable{

	private static final long serialVersionUID = 2628603205908454252L;
	public final Logger logger = LoggerFactory.getLogger(this.getClass());

	private Color borderColor = Color.RED;
	private BufferedImage image;
	private Image loadingImage;
	/**
	 * Frame size at the last reset of visibleRect; a frame of another width or height resets
	 * visibleRect to cover the whole new frame.
	 */
	private Rectangle imageSize;
	/**
	 * Region of the frame that gets drawn, in frame pixels; paintComponent replaces it whenever
	 * the frame size changes.
	 */
	private Rectangle visibleRect;
	/**
	 * Separate copy of the frame while annotations are set, otherwise the same object as image.
	 */
	private BufferedImage trackingImage;

	public BufferedImage getImage4Tracking() {
		return trackingImage;
	}
	private boolean focused = false;
	/**
	 * Frame-to-panel scale for figure points; paintComponent recomputes both on each painted
	 * frame, so a value from setResizeXPer lasts only until then.
	 */
	private Double resizeXPer, resizeYPer;
	List<PosInfo> posInfoList;
	private List<PosInfo> textPosInfoList = new ArrayList<PosInfo>();
	private List<PosInfo> figureList = new ArrayList<PosInfo>();
	private final int REVISION_X = 9;
	private final int REVISION_Y = 17;

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	public BufferedImage getImage() {
		return image;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Splits annotations by type: "text" items go to the text list and every other type to the
	 * figure list. A null list leaves both empty, which turns off all overlays.
	 */
	public void setPosInfoList(List<PosInfo> posInfoList) {
		this.posInfoList = posInfoList;
		textPosInfoList = new ArrayList<PosInfo>();
		figureList = new ArrayList<PosInfo>();
		if (this.posInfoList != null) {
			for (PosInfo item : this.posInfoList) {
				if ("text".equals(item.getType())) {
					textPosInfoList.add(item);
				} else {
					figureList.add(item);
				}
			}
		}
	}

	public void setResizeXPer(Double resizeXPer) {
		this.resizeXPer = resizeXPer;
	}

	public VideoSurface() {
		//배경색 설정
		String bgColorStr = PropertiesHelper.getProperty("player.surface.bgColor");
		// The property must hold three comma-separated integers such as "0,0,0"; fewer parts or
		// non-numbers throw and stop construction.
		String[] bgColorArr = bgColorStr.split(",");
		Color bgColor = new Color(Integer.parseInt(bgColorArr[0]), Integer.parseInt(bgColorArr[1]), Integer.parseInt(bgColorArr[2]));
		setBackground(bgColor);

		//윈도우 border 색(포커스 시 표시되는 테두리색)
		String borderColorStr = PropertiesHelper.getProperty("player.surface.borderColor", "128,0,0");
		// Without the property the border is 128,0,0, which replaces the red field default.
		String[] borderColorArr = borderColorStr.split(",");
		Color borderColor = new Color(Integer.parseInt(borderColorArr[0]), Integer.parseInt(borderColorArr[1]), Integer.parseInt(borderColorArr[2]));
		setBorderColor(borderColor);

		//크기 변경 이벤트 등록
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				super.componentResized(e);
			}
		});

		//대기화면 설정
		try {
			this.image = null;
			// A missing or unreadable resource is only logged, and loadingImage then stays null.
			this.loadingImage = new ImageIcon(FileUtil.inputStreamToByteArray(VideoSurface.class.getResourceAsStream("/loading.gif"))).getImage();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * May be called from a decoder thread; the field is swapped here and painting is posted to the
	 * event thread. A null frame keeps the previous tracking image.
	 */
	public void drawImage(BufferedImage image) {
		this.image = image;


		if (image!=null) {
			if(posInfoList!=null) {
				// Copied only when annotations are set, so each frame gets its own tracking image
				// in that case.
				trackingImage = ImageUtil.deepCopy(image);
			}else {
				trackingImage = image;
			}
		}

		SwingUtilities.invokeLater(this);
	}

	/**
	 * Returns the frame region chosen for drawing, not the Swing visible area of the panel.
	 */
	@Override
	public Rectangle getVisibleRect() {
		return visibleRect;
	}

	public void setVisibleRect(Rectangle visibleRect) {
		this.visibleRect = visibleRect;
	}

	@Override
	public void run() {
		repaint();
	}

	/**
	 * Running sum of overlay paint time in milliseconds and the number of frames it covers.
	 */
	long totalTime = 0;
	int drawCnt = 0;
	/**
	 * True until the first frame is painted; afterwards an empty frame gives background instead of
	 * the loading image.
	 */
	boolean isPrintImage = true;
	@Override
	protected void paintComponent(Graphics g) {

		synchronized (g) {

			// Filling the whole panel first leaves a 5 px band of border colour once the inset
			// frame is drawn over it.
			if (focused) {
				//포커스 윈도우 배경 그림
				g.setColor(getBorderColor());
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			//테두리 두께
			int dx1 = focused ? 5 : 0;
			int dy1 = focused ? 5 : 0;
			// Right and bottom destination edges, so the frame fills the panel minus the inset on
			// each side.
			int dx2 = getWidth() - dx1;
			int dy2 = getHeight() - dy1;

			// The frame is read once, as the decoder thread may set it to null meanwhile.
			BufferedImage image = getImage();
			if (image != null) {
				isPrintImage = false;
				// Frees resources cached for the loading image once real frames arrive.
				loadingImage.flush();

				//영상 크기가 바뀌었으면 가시영역 재설정
				if (visibleRect == null || imageSize == null || imageSize.getWidth() != image.getWidth() || imageSize.getHeight() != image.getHeight()) {
					// Also happens on the first frame, because imageSize starts null.
					visibleRect = new Rectangle(0, 0, image.getWidth(), image.getHeight());
					logger.info("Visible area has been changed. visibleRect={}", visibleRect);
					imageSize = visibleRect.getBounds();
				}

				//영상 화면 그림
				// The source rectangle is cut by the same 5 px on each side as the destination, so
				// the border covers image edges instead of shrinking the frame.
				int sx1 = (int) visibleRect.getX() + dx1;
				int sy1 = (int) visibleRect.getY() + dy1;
				int sx2 = (int) (visibleRect.getX() + visibleRect.getWidth() - dx1);
				int sy2 = (int) (visibleRect.getY() + visibleRect.getHeight() - dy1);
				g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, this);
				// Ratio of the right destination edge to the right source edge, e.g. an 800 px
				// panel showing a 1600 px frame unfocused gives 800 / 1600 = 0.5.
				resizeXPer = (dx2 * 1.0) / sx2;
				resizeYPer = (dy2 * 1.0) / sy2;

				//그림그리기 시작 시간 및 기타 data들..
				long startTm = System.currentTimeMillis();

				//그림 그리기
				if (!figureList.isEmpty()) {
					// Figures go onto a transparent panel-sized layer, so their points are mapped
					// with resizeXPer and resizeYPer rather than by stretching.
					BufferedImage tmp = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D graphics2D = tmp.createGraphics();
					graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
					graphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

					for (PosInfo items : figureList) {
						graphics2D.setColor(items.getColor());
						int strokeSize;
						// Width levels 1, 2 and other map to 4, 7 and 10 px before scaling, e.g.
						// level 2 at scale 0.5 gives (int) 3.5 = 3.
						if(items.getStrokeWidth() == 1) strokeSize = 4;
						else if(items.getStrokeWidth() == 2) strokeSize = 7;
						else strokeSize = 10;

						int posLen = items.getPosList().size();
						int[] xList = new int[posLen];
						int[] yList = new int[posLen];
						int index = 0;

						switch (items.getType()) {
							case "rectangle":
								// Draws the scaled points as a closed outline with square corners.
								graphics2D.setStroke(new BasicStroke((int) (strokeSize * resizeXPer), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
								GeneralPath path = new GeneralPath();
								HashMap<String, Object> firstPos =  items.getPosList().get(0);
								int  x = (int)(((Integer)firstPos.get("x")).intValue()* resizeXPer);
								int  y = (int)(((Integer)firstPos.get("y")).intValue()* resizeYPer);

								path.moveTo(x, y);
								for (HashMap<String, Object> item : items.getPosList()) {
									xList[index] =  (int)Math.floor(((Integer)item.get("x")).intValue()*resizeXPer);
									yList[index] =  (int)Math.floor(((Integer)item.get("y")).intValue()*resizeYPer);
									index++;
								}
								graphics2D.drawPolygon(xList, yList, posLen);
								break;
							case "circle":
								graphics2D.setStroke(new BasicStroke((int) (strokeSize * resizeXPer)));

								// Expects eight points: the odd-indexed ones are passed through
								// and the even-indexed ones serve as control points.
								int[] circleX = new int[8];
								int[] circleY = new int[8];
								for (int i = 0; i < items.getPosList().size(); i++) {

									HashMap<String, Object> item = items.getPosList().get(i);
									circleX[i] = (int)Math.floor(((Integer)item.get("x")).intValue()*resizeXPer);
									circleY[i] = (int)Math.floor(((Integer)item.get("y")).intValue()*resizeYPer);
								}

								GeneralPath generalPath = new GeneralPath();
								// Each cubic segment starts at an odd point, bends toward the next
								// even point and ends at the next odd point, closing the loop at
								// point 7.
								generalPath.moveTo(circleX[7], circleY[7]);
								generalPath.curveTo(circleX[7], circleY[7], circleX[0], circleY[0], circleX[1], circleY[1]);
								generalPath.curveTo(circleX[1], circleY[1], circleX[2], circleY[2], circleX[3], circleY[3]);
								generalPath.curveTo(circleX[3], circleY[3], circleX[4], circleY[4], circleX[5], circleY[5]);
								generalPath.curveTo(circleX[5], circleY[5], circleX[6], circleY[6], circleX[7], circleY[7]);
								generalPath.closePath();

								graphics2D.draw(generalPath);
								break;
							default:
								//펜일때만 jointround
								if ("pencil".equals(items.getType())) {
									// Pencil strokes get round caps and joins; other free shapes
									// get square caps and mitre joins.
									graphics2D.setStroke(new BasicStroke((int) (strokeSize * resizeXPer),
											BasicStroke.CAP_ROUND,
											BasicStroke.JOIN_ROUND));
								} else {
									graphics2D.setStroke(new BasicStroke((int) (strokeSize * resizeXPer),
											BasicStroke.CAP_SQUARE,
											BasicStroke.JOIN_MITER));
								}

								for (HashMap<String, Object> item : items.getPosList()) {
									xList[index] =  (int)Math.floor(((Integer)item.get("x")).intValue()*resizeXPer);
									yList[index] =  (int)Math.floor(((Integer)item.get("y")).intValue()*resizeYPer);
									index++;
								}

								if("arrow".equals(items.getType())) {
									int lastPosX = xList[posLen-1];
									int lastPosY = yList[posLen-1];

									// Head depth is strokeSize * 3 and is not scaled, e.g. 12 px
									// for width 4. The two wing points lie 30 degrees either side
									// of the line running from the first point to the last, set
									// back from the tip.
									float radius = (strokeSize * 6) / 2.0f;
									float angle = 60.0f;
									float anglerad = (float)(Math.PI * angle / 180.0f);
									float lineangle = (float) Math.atan2(lastPosY - yList[0], lastPosX - xList[0]);

									int[] tmpX = new int[4];
									int[] tmpY = new int[4];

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

									// Moves the line's last point to the centre of the head
									// triangle, so the shaft ends inside the head and not at the
									// tip.
									xList[posLen-1] = (tmpX[0]+tmpX[1]+tmpX[2])/3;
									yList[posLen-1] = (tmpY[0]+tmpY[1]+tmpY[2])/3;
								}

								// Open polyline, so the first and last points are not joined.
								graphics2D.drawPolyline(xList, yList, posLen);
								break;
						}
					}
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					// Overlays the figure layer 1:1, since it already has the panel size.
					g.drawImage(tmp, 0, 0, getWidth(), getHeight(), this);
				}

				//텍스트 입력
				if (!textPosInfoList.isEmpty()) {
					for (PosInfo item : textPosInfoList) {
						// Items with no text draw nothing.
						if (item.getText() == null) {
							continue;
						}

						// Each text item gets its own frame-sized layer, so its coordinates are
						// frame pixels, scaled only when the layer is stretched to the panel.
						BufferedImage tmp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
						Graphics2D graphics2D = tmp.createGraphics();
						graphics2D.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
						graphics2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
						graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

						int marginX;
						int marginY=0;
						int fontSize, lineHeight;
						// Width levels 1, 2 and other pick 40, 50 or 60 pt fonts, with lines
						// fontSize + 1 apart and a small per-size offset.
						if(item.getStrokeWidth() == 1) {
							fontSize = 40;
							marginX = 2;
							marginY = -4;
							lineHeight = fontSize + 1;
						}else if(item.getStrokeWidth() == 2) {
							fontSize = 50;
							marginX = 1;
							marginY = 5;
							lineHeight = fontSize + 1;
						}else {
							fontSize = 60;
							marginX = 1;
							marginY = 15;
							lineHeight = fontSize + 1;
						}
						graphics2D.setColor(item.getColor());
						graphics2D.setFont(new Font("맑은 고딕", Font.PLAIN, fontSize));
						try {
							String[] strList = new String(item.getText().getBytes("utf-8"), "utf-8").split("\n");
							// The text box is centred on x and placed height minus 40 above y. For
							// example, x=100, width=60, y=200, height=50 at level 1 gives startX
							// 70 and startY 190, so the first baseline is at (72, 186).
							int startX = ((Integer)item.getPosList().get(0).get("x")).intValue() - ((Integer)item.getPosList().get(0).get("width")).intValue()/2;
							int startY = ((Integer)item.getPosList().get(0).get("y")).intValue() - ((Integer)item.getPosList().get(0).get("height")).intValue()+40;

							for (int i=0;i<strList.length;i++) {
								int x = startX + marginX;
								int y = startY + i*lineHeight+marginY;
								String str = strList[i];
								// The y value is the text baseline, and each line after a newline
								// moves down by lineHeight.
								graphics2D.drawString(str, x, y);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// Stretches the frame-sized layer over the whole panel, including any
						// focus border.
						g.drawImage(tmp, 0, 0, getWidth(), getHeight(), this);
					}
				}

				long endTm = System.currentTimeMillis();
				// Adds this frame's overlay time, measured after the frame itself was drawn.
				totalTime = totalTime + (endTm - startTm);
				drawCnt++;
			} else {

				// Loading image and background both fill only the inset area, so a focused panel
				// keeps its border.
				if (isPrintImage) {
					//대기화면 그림
					g.drawImage(loadingImage, dx1, dy1, dx2 - dx1, dy2 - dy1, this);
				} else {
					//배경 그림
					g.setColor(getBackground());
					g.fillRect(dx1, dy1, dx2 - dx1, dy2 - dy1);
				}
			}
			g.dispose();
		}
	}

}

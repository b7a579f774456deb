/*
 * Shows video surfaces in a rows-by-cols panel and puts a placeholder image in each free cell.
 * mediaList keeps one slot per cell in display order, each with an id and an isMedia flag stored
 * as strings, while mediaViewerMap links each id to its surface. addViewer and remove update both,
 * then reBuildMedia clears the panel and re-adds one component per slot. init must run first,
 * since it sets the grid size, loads the placeholder and creates the empty slots.
 */
package com.priralio.ltelcs.pcviewer.view.component;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * <pre>
 * 1. 클래스명 : MediaFrame.java
 * 2. 설명 : PC Viewer 스크린입니다.
 * </pre> 
 */
public class MediaFrame extends JPanel {

	/**
	 * Insertion-ordered map from media id to surface. An entry stays here until remove is called,
	 * even after changePanel empties every slot.
	 */
	private Map<String, VideoSurface> mediaViewerMap = new LinkedHashMap<String, VideoSurface>();
	
	private boolean isGridLayout;
	
	private Image image;
	
	private int rows;
	
	private int cols;

	//id, isMedia
	private ArrayList<HashMap<String,String>> mediaList = new ArrayList<HashMap<String,String>>();
	
	/**
	 * Read only by reBuildMedia: the value 1 with a 2x2 grid selects the one-large, three-small
	 * layout, and any other case uses the plain grid.
	 */
	private int kindPanel;

	public MediaFrame() {
		super();
		this.isGridLayout = true;
	}
	
	public int getPanelCount() {
		return cols * rows;
	}
	
	public void init(int rows, int cols) throws IOException {
		this.rows = rows;
		this.cols = cols;
		this.image = ImageIO.read(MediaFrame.class.getResource("/pcviewerDefaultImage.png"));
		
		fillLogos();

		// Slots are created only when none exist, so calling init again keeps the current slots.
		if(mediaList.size() == 0){
			for (int i = 0; i < this.rows * this.cols; i++) {
				HashMap<String, String> initItem = new HashMap<String, String>();
				initItem.put("id","");
				initItem.put("isMedia","false");
				
				mediaList.add(initItem);
			}
		}

		reBuildMedia();
	}
	
	/**
	 * Returns false for an id already present. Otherwise the surface takes the first empty slot,
	 * so slots [A, empty, empty, empty] plus B become [A, B, empty, empty]. If no slot is empty,
	 * the surface is still recorded in the map but not shown, and true is returned.
	 */
	public boolean addViewer(String mediaId, VideoSurface videoSurface) {
		if (mediaViewerMap.containsKey(mediaId)) {
			return false;
		}
		
		mediaViewerMap.put(mediaId, videoSurface);

		ArrayList<HashMap<String,String>> afterList = new ArrayList<HashMap<String,String>>();
		
		boolean isFirst = true;
		for(HashMap<String,String> item : mediaList){
			if(item.get("isMedia").equals("false") && isFirst){

				isFirst = false;

				HashMap<String,String> tmp = new HashMap<String,String>();
				tmp.put("id",mediaId);
				tmp.put("isMedia","true");
				
				afterList.add(tmp);
			}else{
				afterList.add(item);
			}
		}
		
		mediaList = afterList;
		
		reBuildMedia();
		revalidate();

		return true;
	}
	
	/**
	 * Empties every slot holding this id without shifting the others, so [A, B, C, empty] minus B
	 * becomes [A, empty, C, empty].
	 */
	public boolean remove(String mediaId) {
		if (!mediaViewerMap.containsKey(mediaId)) {
			return false;
		}
		
		mediaViewerMap.remove(mediaId);

		ArrayList<HashMap<String,String>> afterList = new ArrayList<HashMap<String,String>>();
		
		for(HashMap<String,String> item : mediaList){
			if(item.get("id").equals(mediaId)){
				HashMap<String,String> tmp = new HashMap<String,String>();
				tmp.put("id","");
				tmp.put("isMedia","false");
				
				afterList.add(tmp);
			}else{
				afterList.add(item);
			}
		}
		
		mediaList = afterList;
		
		reBuildMedia();
		revalidate();
		repaint();
		
		return true;
	}
	
	/**
	 * id의 비디오를 전체화면 설정한다. null이면 그리드 화면으로 돌아간다.
	 * @param mediaId
	 */
	public void setFullScreen(String mediaId) {
		removeLogos();

		// A null id returns to grid mode. Any other id is looked up in mediaViewerMap, and its
		// surface is added as the only component.
		this.isGridLayout = mediaId == null;
		
		if (this.isGridLayout) {
			for (int i = this.getComponentCount() - 1; i >= 0; i--) {
				this.remove(i);
			}

			this.setLayout(new GridLayout(rows, cols));
			reBuildMedia();
		} else {
			for (int i = this.getComponentCount() - 1; i >= 0; i--) {
				this.remove(i);
			}
			
			this.add(mediaViewerMap.get(mediaId));
			this.setLayout(new GridLayout(1, 1));
		}
		
		revalidate();
	}
	
	private void removeLogos() {
		for (Component component : this.getComponents()) {
			if (component instanceof ImagePanel) {
				this.remove(component);
			}
		}
	}
	
	private void fillLogos() {
		for (int i = this.getComponentCount(); i < rows * cols; i++) {
			this.add(new ImagePanel(image), i);
		}
	}
	
	private void reBuildMedia() {
		for (Component component : this.getComponents()) {
			this.remove(component);
		}

		// 2x2: 왼쪽 큰 화면 1개, 오른쪽 작은 화면 3개
		if (kindPanel == 1 && rows == 2 && cols == 2) {
			// Uses a 16-column by 9-row cell grid. Slot 0 spans 12x9 on the left, and slots 1 to 3
			// each span 4x3 at column 12, rows 0, 3 and 6, so the large view is three times as
			// wide and tall as each small one. Weights in the same ratio share extra space.
			GridBagLayout gbl = new GridBagLayout();
			
			this.setLayout(gbl);
			
			List<GridBagConstraints> gbcList = new ArrayList<GridBagConstraints>(); 
			
			// 왼쪽 큰 화면
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 12;
			gbc.weighty = 9;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = 12;
			gbc.gridheight = 9;
			gbc.ipadx = 960;
			gbcList.add(gbc);
			
			//첫번째 작은 화면
            gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 4;
			gbc.weighty = 3;
			gbc.gridx = 12;
			gbc.gridy = 0;
			gbc.gridwidth = 4;
			gbc.gridheight = 3;
			gbc.ipadx = 320;
			gbcList.add(gbc);
			
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 4;
			gbc.weighty = 3;
			gbc.gridx = 12;
			gbc.gridy = 3;
			gbc.gridwidth = 4;
			gbc.gridheight = 3;
			gbcList.add(gbc);
			
			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 4;
			gbc.weighty = 3;
			gbc.gridx = 12;
			gbc.gridy = 6;
			gbc.gridwidth = 4;
			gbc.gridheight = 3;
			gbcList.add(gbc);
			
			int index = 0;
			for(HashMap<String,String> item : mediaList){

				if(item.get("isMedia").equals("true")){
					this.add(mediaViewerMap.get(item.get("id")), gbcList.get(index));							
				}else{
					this.add(new ImagePanel(image), gbcList.get(index));
				}

				index++;
			}
		} else {
			GridLayout gridLayout = new GridLayout(rows, cols);
			this.setLayout(gridLayout);

			// GridLayout fills row by row, so slot i appears at row i / cols, column i % cols.
			for(HashMap<String,String> item : mediaList){

				if(item.get("isMedia").equals("true")){
					this.add(mediaViewerMap.get(item.get("id")));							
				}else{
					this.add(new ImagePanel(image));
				}
			}
		}
	}
	
	public void changePanel(int rows, int cols) {
		for (Component component : this.getComponents()) {
			this.remove(component);
		}

		this.rows = rows;
		this.cols = cols;
		
		//mediaList 리셋
		this.mediaList.clear();
		for (int i = 0; i < this.rows * this.cols; i++) {
			HashMap<String, String> initItem = new HashMap<String, String>();
			initItem.put("id","");
			initItem.put("isMedia","false");
			
			this.mediaList.add(initItem);
		}
		
		this.setLayout(new GridLayout(rows, cols));
		this.reBuildMedia();
		this.revalidate();
	}
	
	/**
	 * Takes effect only at the next rebuild, for example through addViewer, remove or changePanel.
	 */
	public void setKindPanel(int kind) {
		this.kindPanel = kind;
	}
}

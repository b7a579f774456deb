package com.priralio.ltelcs.pcviewer.domain.ar;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * init 부터 stop까지의 history list (FIFO)
 */
public class ArMemoHistoryList {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	private List<ArMemoHistory> historyList;
	
	public ArMemoHistoryList() {
		historyList = new ArrayList<ArMemoHistory>();
	}
	
	/**
	 * Push하려고 하는 객체의 featureKey값이 history 안에 포함되 있다면 해당 historyList 해당부분 삭제후 가장 최근 적용된 부분으로 이동
	 * @param arMemoHistory
	 */
	public void push(ArMemoHistory arMemoHistory) {
		// Only the first entry with the same featureKey is removed. The new one is then appended,
		// so the newest entry is always last.
		for (int i = 0; i<historyList.size(); i++) {
			if (historyList.get(i).getFeatureKey().equals(arMemoHistory.getFeatureKey())) {
				historyList.remove(i);
				break;
			}
		}
		historyList.add(arMemoHistory);
		
		
		// 히스토리 개수 3개 이전 내역들을 삭제
		if (historyList.size() > 3) {
			// After one append the size is normally 4, so this removes index 0, the oldest entry.
			for (int i = 0; i<historyList.size()-3; i++) {
				historyList.remove(i);
			}
		}
		
	}
	public void push(int index, ArMemoHistory arMemoHistory) {
		for (int i = 0; i<historyList.size(); i++) {
			if (historyList.get(i).getFeatureKey().equals(arMemoHistory.getFeatureKey())) {
				historyList.remove(i);
				break;
			}
		}
		// index must be within 0..size after the removal, or add throws IndexOutOfBoundsException.
		historyList.add(index, arMemoHistory);
		
		// 히스토리 개수 3개 이전 내역들을 삭제
		if (historyList.size() > 3) {
			for (int i = 0; i<historyList.size()-3; i++) {
				historyList.remove(i);
			}
		}
	}
	
	/**
	 * 해당 FeatureKey에 해당하는 객체가 있다면 그 객체를 리턴 (없으면 null)
	 * isNew값이 false 일 경우, history list에서 검색된 객체를 제일 최신부분으로 업데이트
	 * @param featureKey
	 * @return ArMemoHistory 
	 */
	public ArMemoHistory get(String featureKey, boolean isNew) {
		// Stays null when no key matches.
		ArMemoHistory arMemoHistory = null;
		int i = 0;
		logger.info("historyListSize={}", historyList.size());
		// Stops at the first match. With isNew false the match moves to the end, making it the
		// newest.
		while (i<historyList.size() && arMemoHistory==null) {
			ArMemoHistory tmp = historyList.get(i);
			logger.info("key={}, {}", tmp.getFeatureKey(), tmp.getFeatureKey().equals(featureKey));
			// featureKey must be non-null; trim() here throws otherwise.
			logger.info("{}", tmp.getFeatureKey().trim(), tmp.getFeatureKey().equals(featureKey.trim()));
			if (tmp.getFeatureKey().equals(featureKey)) {
				arMemoHistory = tmp;
				
				// 가장 마지막 image tracking 부분을 최신 LIST로 변경 하기 위해
				if (!isNew) {
					historyList.remove(i);
					historyList.add(tmp);
				}
			} 
			i++;
		}
		
		return arMemoHistory;
	}
	
	/**
	 * 최대 3개의 featureKey 리스트만 적어서 ","를 이용해서 리턴.
	 * 뒤에 ","는 삭제
	 * (ex. MI_1,MI_2,MI_3)
	 * @return String
	 */
	public String getFeatureKeyList() {
		String result = "";
		for (ArMemoHistory arMemoHistory: historyList) {
			result = result + arMemoHistory.getFeatureKey() + ",";
		}
		// Keys MI_1, MI_2 give "MI_1,MI_2". An empty list gives "".
		return (result.length() > 0) ? result.substring(0, result.length() - 1) : result;
	}
	
	
	public List<ArMemoHistory> getHistoryList() {		
		// Returns the live list, so caller changes alter the history.
		return historyList;
	}

	public void setHistoryList(List<ArMemoHistory> historyList) {
		// Replaces the list without trimming to three.
		this.historyList = historyList;
	}
}

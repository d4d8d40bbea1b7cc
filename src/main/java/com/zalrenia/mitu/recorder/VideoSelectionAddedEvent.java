/*
 * EventBus payload that carries the adapter's current list of selected video URIs to
 * UserVideoActivity.
 */
package com.zalrenia.mitu.recorder;

import java.util.List;

public class VideoSelectionAddedEvent {
	private List<String> list;
	
	public VideoSelectionAddedEvent(List<String> list){
		this.list = list;
	}
	
	
	public List<String> getList(){
		return list;
	}

}

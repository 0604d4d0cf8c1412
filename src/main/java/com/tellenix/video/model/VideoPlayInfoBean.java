/*
 * An immutable pair read by the downloaded-video list; both values are set once in the constructor
 * and only returned afterwards.
 */
package com.tellenix.video.model;

/**
 * 播放器留下的播放记录，毫秒
 */
public class VideoPlayInfoBean {

	private final long duration;
	private final long position;

	public VideoPlayInfoBean(long duration, long position) {
		this.duration = duration;
		this.position = position;
	}

	public long getDuration() {
		return duration;
	}

	public long getPosition() {
		return position;
	}
}

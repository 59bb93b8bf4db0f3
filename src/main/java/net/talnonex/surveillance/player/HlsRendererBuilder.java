package net.talnonex.surveillance.player;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives a player its HLS stream: the url, requested with the given User-Agent. The platform's
 * player needs no content id.
 */
public class HlsRendererBuilder {
	private final String userAgent;
	private final String url;

	public HlsRendererBuilder(String userAgent, String url, String contentId) {
		this.userAgent = userAgent;
		this.url = url;
	}

	void buildRenderers(MediaPlayer mediaPlayer) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", userAgent);
		mediaPlayer.setDataSource(url, headers);
	}
}

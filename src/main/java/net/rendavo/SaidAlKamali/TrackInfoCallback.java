package net.rendavo.SaidAlKamali;

/**
 * Receives the tags that AssetInfoTask or StreamInfoTask read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}

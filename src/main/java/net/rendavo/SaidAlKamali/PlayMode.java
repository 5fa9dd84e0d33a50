package net.rendavo.SaidAlKamali;

/**
 * How a remote episode that is not downloaded yet is played: streamed at once, or downloaded first.
 */
public enum PlayMode
{
	STREAM,
	DOWNLOAD
}

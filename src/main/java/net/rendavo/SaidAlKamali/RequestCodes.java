package net.rendavo.SaidAlKamali;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents that differ only in their extras stay apart.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	/** A code no earlier call returned. */
	public static int next()
	{
		return last.incrementAndGet();
	}
}

package net.rendavo.SaidAlKamali;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: it only carries a reference to the service.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}

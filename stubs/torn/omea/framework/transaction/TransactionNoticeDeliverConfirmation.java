// Stand-in for the maker's torn.omea library (not available): written from this project's callers only; see README.
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import torn.omea.framework.core.ContextListener;

/** A notice that is delivered to the listeners of its context when the caller confirms it. */
public class TransactionNoticeDeliverConfirmation
{
	private final TransactionNotice notice;
	private List<ContextListener> listeners;

	public TransactionNoticeDeliverConfirmation(TransactionNotice notice, Collection<? extends ContextListener> listeners)
	{
		this.notice = notice;
		this.listeners = new ArrayList<ContextListener>(listeners);
	}

	public TransactionNotice getNotice()
	{
		return notice;
	}

	/** Delivers the notice, on this thread, to every listener; only the first call delivers. */
	public void confirmNoticeDelivered()
	{
		List<ContextListener> toNotify;
		synchronized (this)
		{
			toNotify = listeners;
			listeners = null;
		}
		if (toNotify == null)
			return;
		for (ContextListener listener : toNotify)
			listener.transactionCommited(notice);
	}
}

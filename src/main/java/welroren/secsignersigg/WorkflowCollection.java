/*
 * Groups portfolio steps into one bounded batch that is identified by a generated token. Entries
 * are keyed by the pair of portfolio id and step id. The batch is capped at maxEntries entries (20
 * by default) and at 64 documents in total. The registry asks canAccept, hasRoom, isOpen and
 * wouldOverflow before it calls addEntry, and markEntryDone later closes the collection once no
 * entry is still pending.
 */
package welroren.secsignersigg;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class WorkflowCollection
{
	private final String token;
	private final Date createdAt;
	/**
	 * Starts true and is recomputed only by markEntryDone, so that the registry can pass over
	 * collections whose entries are all done.
	 */
	private boolean open;

	static Pair<Long, Long> keyOf(final WorkflPortfolio portfolio, final WorkflPfStep step)
	{
		return keyOf(portfolio.getId(), step.getId());
	}

	/**
	 * The same pair form serves as the key of the entries map here and of the registry's
	 * collectionsByKey, so both maps must build keys only through keyOf.
	 */
	static Pair<Long, Long> keyOf(final Long portfolioId, final Long stepId)
	{
		return Pair.of(portfolioId, stepId);
	}

	private final Map<Pair<Long, Long>, Entry> entries;
	/**
	 * Only grows, and only by addEntry; isFull and wouldOverflow compare it against 64.
	 */
	private int totalDocuments;
	private int maxEntries = 20;

	public WorkflowCollection()
	{
		this.createdAt = new Date();
		this.open = true;
		// The token is the key in the registry's collectionsById and is the value written into
		// each portfolio's owner info.
		this.token = SecSignIdManager.generateUniqueId(null, 3);
		this.entries = new HashMap<>();
	}

	public String getToken()
	{
		return this.token;
	}

	/**
	 * Reads whichever entry CollectionUtils.first yields from the HashMap values, whose order is
	 * unspecified. This is still sound because collections filled through canAccept hold a single
	 * shared target.
	 */
	public Long getFirstTargetId()
	{
		if (this.isEmpty())
			return null;

		final Entry first = CollectionUtils.first(entries.values());
		if (first == null)
			return null;
		else
			return first.targetId;
	}

	@NotNull
	public Collection<Entry> getEntries()
	{
		return Collections.unmodifiableCollection(this.entries.values());
	}

	public boolean isEmpty()
	{
		return this.entries.isEmpty();
	}

	public int size()
	{
		return this.entries.size();
	}

	/**
	 * The size check fails when the limit is already reached. For example, with a limit of 20 and
	 * 20 entries held, the 21st add throws. The document count is widened to long for Entry.
	 */
	final void addEntry(final Long portfolioId, final Long stepId, final int documentCount, final Long targetId, final String targetLabel)
	{
		if (this.size() >= this.maxEntries)
			throw new IndexOutOfBoundsException("Too many elements in workflow collection. Cannot add more.");

		entries.put(keyOf(portfolioId, stepId), new Entry(portfolioId, stepId, (long) documentCount, targetId, targetLabel));
		if (this.wouldOverflow(documentCount))
			throw new IndexOutOfBoundsException("Too many documents in workflow collection. Cannot add more.");

		totalDocuments = totalDocuments + documentCount;
	}

	/**
	 * Full means either 64 or more documents, or the entry limit reached.
	 */
	final boolean isFull()
	{
		return totalDocuments >= 64
			|| this.size() >= this.maxEntries;
	}

	final boolean hasRoom()
	{
		return !this.isFull();
	}

	/**
	 * True as soon as the sum reaches 64, not only when it exceeds 64. For example, 60 held plus 4
	 * more is rejected, while 60 plus 3 is allowed.
	 */
	final boolean wouldOverflow(final int extraOffset)
	{
		return totalDocuments + extraOffset >= 64;
	}

	public boolean isOpen()
	{
		return this.open;
	}

	/**
	 * An empty collection accepts anything. Otherwise the same pair is refused, and so is any
	 * other step of the same portfolio. The remaining case is accepted only when the target
	 * matches the first entry's target under SoapUtils.numericEquals.
	 */
	final boolean canAccept(final WorkflPortfolio portfolio, final WorkflPfStep step, final Long targetId)
	{
		if (entries.isEmpty())
			return true;

		if (entries.containsKey(keyOf(portfolio, step)))
			return false;

		// Only one step of the same portfolio per collection.
		for (final Pair<Long, Long> entry : entries.keySet())
		{
			if (entry.getKey().equals(portfolio.getId()))
				return false;
		}

		// Are the targets the same?
		final Entry first = CollectionUtils.first(entries.values());
		if (SoapUtils.numericEquals(first.targetId, targetId))
			return true;
		else
			return false;
	}

	/**
	 * The pair must have been added before; otherwise get returns null and dereferencing it throws
	 * NullPointerException.
	 */
	public void markEntryDone(final Long portfolioId, final Long stepId)
	{
		this.entries.get(keyOf(portfolioId, stepId)).done = true;

		// Not open anymore if all entries are marked as done.
		this.open = entries.values().stream().anyMatch(Entry::isPending);
	}

	public void setMaxEntries(final int maxEntries)
	{
		this.maxEntries = maxEntries;
	}

	/**
	 * A non-static inner class whose only mutable state is done, which the enclosing collection
	 * sets in markEntryDone.
	 */
	public class Entry
	{
		private final Long portfolioId;
		private final String label;
		private final Long stepId;
		private final Long documentCount;
		private final Long targetId;
		private boolean done;

		public Entry(final Long portfolioId, final Long stepId, final Long documentCount, final Long targetId, final String label)
		{
			this.portfolioId = portfolioId;
			this.stepId = stepId;
			this.documentCount = documentCount;
			this.targetId = targetId;
			this.done = false;
			this.label = label;
		}

		public boolean isDone()
		{
			return this.done;
		}

		public boolean isPending()
		{
			return !this.isDone();
		}

		public Long getPortfolioId()
		{
			return this.portfolioId;
		}

		public String getLabel()
		{
			return this.label;
		}

		public Long getStepId()
		{
			return this.stepId;
		}
	}
}

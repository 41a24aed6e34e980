/*
 * Describes a trusted certificate authority with an OCSP URL, schedule and signature context ids,
 * and a list of CRL URLs, and compares two such descriptions. hasDifferences answers yes or no,
 * stopping at the first differing field. describeDifferences builds an HTML fragment naming every
 * difference, with values from this object in grey italics and values from the other in green.
 * Both treat a null field or list like an absent one, and compare the CRL URLs as sorted sets,
 * which ignores order and duplicates.
 */
package welroren.secpki.bo;

import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import welroren.secsignersigg.BusinessObject;

public class TrustedCA extends BusinessObject
{
	private static final long serialVersionUID = 20200604001L;
	private String ocspUrl;
	private Long scheduleId;
	private Long sigContextTypeId;
	/**
	 * This list is not in attributeNames; it is set and read only through its own accessors here.
	 */
	private List<TrustedCAURL> crlUrls;
	private static final String[] attributeNames =
	{
		"TrustedCAID",
		"Name",
		"Description",
		"OCSPUrl",
		"ScheduleId",
		"SigContextTypeId"
	};

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	
	/**
	 * Don't use, use the standard setter from BusinessObject
	 */
	@Deprecated
	public void setTrustedCAId(Long trustedCATypeId)
	{
		setId(trustedCATypeId);
	}

	/**
	 * The ID under the attribute name "TrustedCAID", by which the data base layer reads it.
	 */
	public Long getTrustedCAId()
	{
		return getId();
	}

	@Override
	public boolean isSingleKey()
	{
		return false;
	}

	@Override
	public boolean isPersistent()
	{
		return false;
	}

	public void setOcspUrl(String ocspUrl)
	{
		this.ocspUrl = ocspUrl;
	}

	public String getOcspUrl()
	{
		return ocspUrl;
	}

	public void setScheduleId(Long scheduleId)
	{
		this.scheduleId = scheduleId;
	}

	public Long getScheduleId()
	{
		return scheduleId;
	}

	public void setSigContextTypeId(Long sigContextTypeId)
	{
		this.sigContextTypeId = sigContextTypeId;
	}

	public Long getSigContextTypeId()
	{
		return sigContextTypeId;
	}

	public List<TrustedCAURL> getCrlUrls()
	{
		return crlUrls;
	}

	public void setCrlUrls(List<TrustedCAURL> crlUrls)
	{
		this.crlUrls = crlUrls;
	}

	/**
	 * Checks name, description, OCSP URL, signature context id and CRL URLs, in that order;
	 * scheduleId is not part of the comparison. Passing null as other throws NullPointerException
	 * at the first field access.
	 */
	public boolean hasDifferences(TrustedCA other)
	{
		boolean differs = valuesDiffer(name, other.name);
		if (differs)
		{
			return differs;
		}
		differs = valuesDiffer(description, other.description);
		if (differs)
		{
			return differs;
		}
		differs = valuesDiffer(ocspUrl, other.ocspUrl);
		if (differs)
		{
			return differs;
		}
		differs = valuesDiffer(sigContextTypeId, other.sigContextTypeId);
		if (differs)
		{
			return differs;
		}
		differs = hasUrlListDifferences(crlUrls, other.crlUrls);
		if (differs)
		{
			return differs;
		}
		return false;
	}

	public StringBuilder describeDifferences(TrustedCA other)
	{
		StringBuilder sb = new StringBuilder();
		String diff = formatValueDiff(name, other.name);
		if (null != diff)
		{
			sb.append("Name ").append(diff).append("<br>");
		}
		diff = formatValueDiff(description, other.description);
		if (null != diff)
		{
			sb.append("Description ").append(diff).append("<br>");
		}
		diff = formatValueDiff(ocspUrl, other.ocspUrl);
		if (null != diff)
		{
			sb.append("OCSP URL ").append(diff).append("<br>");
		}
		diff = formatValueDiff(sigContextTypeId, other.sigContextTypeId);
		if (null != diff)
		{
			sb.append("SigContextTypeId ").append(diff).append("<br>");
		}
		StringBuilder sb2 = formatUrlListDiff(crlUrls, other.crlUrls);
		if (sb2.length() > 0)
		{
			sb.append("CRL URLs<br>").append(sb2);
		}
		return sb;
	}

	private static StringBuilder formatUrlListDiff( Collection<TrustedCAURL> as,
		Collection<TrustedCAURL> bs)
	{
		// TreeSet needs TrustedCAURL to be comparable, and items that compare equal merge, so
		// lists [a, a] and [a] show no difference. For example, if this holds {a, b} and other
		// holds {b, c}, a is printed grey, b is removed from the second set, and the leftover c is
		// printed green.
		TreeSet<TrustedCAURL> sorted1 = new TreeSet<>();
		if (null != as)
		{
			sorted1.addAll(as);
		}
		TreeSet<TrustedCAURL> sorted2 = new TreeSet<>();
		if (null != bs)
		{
			sorted2.addAll(bs);
		}
		StringBuilder sb = new StringBuilder();
		for (TrustedCAURL item : sorted1)
		{
			if (sorted2.contains(item))
			{
				sorted2.remove(item);
			}
			else
			{
				sb.append("<font color=\"909090\"><i>").append(item).append("</i></font><br>");
			}
		}
		for (TrustedCAURL item : sorted2)
		{
			sb.append("<font color=\"009000\">").append(item).append("</font><br>");
		}
		return sb;
	}

	private static boolean hasUrlListDifferences( Collection<TrustedCAURL> as, Collection<TrustedCAURL> bs)
	{
		TreeSet<TrustedCAURL> sorted1 = new TreeSet<>();
		if (null != as)
		{
			sorted1.addAll(as);
		}
		TreeSet<TrustedCAURL> sorted2 = new TreeSet<>();
		if (null != bs)
		{
			sorted2.addAll(bs);
		}
		for (TrustedCAURL item : sorted1)
		{
			if (sorted2.contains(item))
			{
				sorted2.remove(item);
			}
			else
			{
				return true;
			}
		}
		// Anything still left in the second set appears only in other.
		return !sorted2.isEmpty();
	}

	private static String formatValueDiff(Object a, Object b)
	{
		if (null == a)
		{
			if (null == b)
			{
				return null;
			}
			return "<font color=\"009000\">" + b + "</font>";
		}
		if (null == b)
		{
			return "<font color=\"909090\"><i>" + a + "</i></font>";
		}
		if (a.equals(b))
		{
			return null;
		}
		// For example, a = 5 and b = 7 give the grey italic 5, two spaces, then the green 7. Equal
		// values or two nulls give null, which the caller skips.
		return "<font color=\"909090\"><i>" + a + "</i></font>" + "  <font color=\"009000\">" + b + "</font>";
	}

	private static boolean valuesDiffer(Object a, Object b)
	{
		if (null == a)
		{
			return null != b;
		}
		if (null == b)
		{
			return true;
		}
		return !a.equals(b);
	}
}

/*
 * Describes how a page is scaled: either by a positive factor or by one of three fit modes whose
 * factor is 0. Instances come only from the static factories. of rejects any factor that is not
 * positive, while ofOrFit turns a non-positive value into a fit mode when fitWindow is set and
 * otherwise falls back to identity. isSpecial lets callers tell a plain factor from a fit mode.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.List;

/**
 * 
 * This class has the purpose to define the scaling that has to be applied to a page.
 * Besides a single factor, special scaling is covered by the three parameters
 * <i>fitWidth</i>, <i>fitHeight</i> or <i>fitPage</i>.
 *
 */
public final class Scaling
{
	private float factor;

	private boolean fitWidth;
	private boolean fitHeight;
	private boolean fitPage;

	private Scaling(float factor, boolean fitWidth, boolean fitHeight, boolean fitPage)
	{
		this.factor = factor;
		this.fitWidth = fitWidth;
		this.fitHeight = fitHeight;
		this.fitPage = fitPage;
	}
	
	public static Scaling of(float scaling) throws SecSignerException
	{
		if (scaling <= 0)
		{
			throw new SecSignerException("Cannot create scaling instance with a negative value.");
		}
		return (new Scaling(scaling, false, false, false));
	}
	
	public static Scaling identity()
	{
		return (new Scaling(1f, false, false, false));
	}

	/**
	 * With fitWindow set, a non-positive scaling chooses a fit mode instead of a factor.
	 */
	static Scaling ofOrFit(float scaling, boolean fitWindow)
	{
		if (fitWindow && (!(scaling > 0)))
		{
			// Values below about -2 select fit-height; 0, -1 or -1.5 select fit-width. Positive
			// values skip this branch even when fitWindow is set.
			if (scaling < -1.99999f)
			{
				return ofFitHeight();
			}
			else
			{
				return ofFitWidth();
			}
		}
		else
		{
			// A non-positive value here makes of throw; the exception is logged and identity is
			// returned, so ofOrFit(0, false) yields factor 1.
			try
			{
				return of(scaling);
			}
			catch (SecSignerException ex)
			{
				Logger.logException(ex);
				return identity();
			}
		}
	}
	
	public static Scaling ofFitWidth()
	{
		return (new Scaling(0, true, false, false));
	}

	public static Scaling ofFitHeight()
	{
		return (new Scaling(0, false, true, false));
	}

	public static Scaling ofFitPage()
	{
		return (new Scaling(0, false, false, true));
	}
	
	public boolean isFitWidth()
	{
		return fitWidth;
	}
	
	public boolean isFitHeight()
	{
		return fitHeight;
	}
	
	public boolean isFitPage()
	{
		return fitPage;
	}
	
	public float getFactor()
	{
		return factor;
	}
	
	@SuppressWarnings("unchecked")
	public boolean isSpecial()
	{
		// Counts how many of the three fit flags are set. The factories set at most one, so any
		// count above zero means a fit mode.
		List<Boolean> modeList = Arrays.asList(isFitWidth(), isFitHeight(), isFitPage());
		long modeNumber = modeList.stream().filter(mode -> mode.booleanValue()).count();
		
		// Fit modes are created with factor 0, so the factor test also catches them; only a
		// positive factor with no flag counts as plain.
		return ((modeNumber > 0) || (getFactor() <= 0));
	}
}

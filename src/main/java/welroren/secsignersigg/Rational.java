package welroren.secsignersigg;

public class Rational {
	
	private int numerator;
	private int denominator;
	
	/**
	 * 0/0 is accepted; any other zero denominator is rejected.
	 */
	public Rational(int numerator, int denominator) {
		if (denominator==0 && numerator!=0)
			throw new IllegalArgumentException("the rationals denominator must not be zero.");
		
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public int getDenominator() {
		return denominator;
	}

	public int getNumerator() {
		return numerator;
	}
	
	/**
	 * The 0/0 case yields 0.0 instead of NaN.
	 */
	public double toDouble() {
		if (denominator==0)
			return 0.0d;
		
		return ((double) numerator)/((double) denominator);
	}

	@Override
	public String toString() {
		return numerator + "/" + denominator;
	}

}

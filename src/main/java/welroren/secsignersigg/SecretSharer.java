package welroren.secsignersigg;

import java.math.BigInteger;

/**
 * Threshold secret sharing over a prime field.
 */
public class SecretSharer {
	/**
	 * Splits the given bytes into shares.
	 * @param secret The secret bytes, read as a positive number.
	 * @param shares The number of shares to create.
	 * @param requiredSharesCount The number of shares required to successfully recover the secret.
	 * @param random The source of randomness.
	 * @return The shares and the prime they were computed for.
	 * @throws ArithmeticException If any parameter is outside range or more than 50 shares are requested.
	 */
	public static SecretSplitter split(byte[] secret, int shares, int requiredSharesCount, SecureRandomSource random){
		// Signum 1 reads the bytes as unsigned, so leading zero bytes do not count toward the bit
		// length.
		final BigInteger secretValue = new BigInteger(1, secret);
		final int secretBitLength = secretValue.bitLength();
		// This also rejects a zero secret, whose bit length is 0.
		if (secretBitLength < 33){
			throw new ArithmeticException("The secret to share only has " + secretBitLength + " bits. This may not be intended?");
		}
		if (1 != secretValue.signum()){
			throw new ArithmeticException("The secret to share must be > 0.");
		}
		if (1 > shares){
			throw new ArithmeticException("The number of users to share the secret with must be > 0.");
		}
		if (shares < requiredSharesCount){
			throw new ArithmeticException("The number of users to share the secret with cannot be smaller than the number of users required to recover the secret.");
		}
		if (2 > requiredSharesCount){
			throw new ArithmeticException("The number of users required to recover the secret with must be at least 2.");
		}
		if (50 < shares){
			throw new ArithmeticException("Shall the secret actually be shared among " + shares + " users?");
		}
		// The prime is one bit longer than the secret, so it is at least 2^bitLength. That keeps
		// both the secret and every index below the prime, so reducing mod prime loses neither.
		BigInteger prime = BigInteger.probablePrime(secretValue.bitLength() + 1, random);
		BigInteger a[] = new BigInteger[requiredSharesCount - 1];
		for(int i = 0; i < requiredSharesCount - 1; ++i){
			// These are the coefficients of x^1 .. x^(k-1), each uniform in [0, 2^bitLength).
			a[i] = new BigInteger(secretValue.bitLength(), random); 
		}
		ShamirShare shamirShares[] = new ShamirShare[shares];
		for(int i = 0; i < shares; ++i){
			while (true){
				// The index lies in [1, 2^bitLength], so it is never zero and always below the
				// prime.
				BigInteger x = new BigInteger(secretValue.bitLength(), random).add(BigInteger.ONE);
				boolean duplicate = false;
				// Indices must be distinct, because recover inverts their differences mod prime.
				for (int j = 0; j < i; ++j){
					duplicate |= (0 == x.compareTo(shamirShares[j].getIndex()));
					if (duplicate){
						Logger.logDebug("Discarding the index for a share since it equals another one.");
						break;//pick another index
					}
				}
				if (!duplicate){
					shamirShares[i] = evaluatePolynomial(a, x, secretValue, prime);
					break;
				}
			}
		}
		return new SecretSplitter(shamirShares, prime);
	}
	
	/**
	 * Evaluates a polynom at a given position.
	 * @param a The random coefficients of the non-constant terms.
	 * @param x The position to evaluate at.
	 * @param secretValue The constant term.
	 * @param prime The modulus.
	 * @return The value at that position, reduced modulo the prime.
	 */
	private static ShamirShare evaluatePolynomial(BigInteger a[], BigInteger x, BigInteger secretValue, BigInteger prime){
		// Powers and sums are only reduced at the end, so the intermediate value grows with the
		// degree.
		BigInteger result = secretValue;
        for (int i = 0; i < a.length; i++) {
            result = result.add(a[i].multiply(x.pow(i + 1)));
        }
		result = result.mod(prime);
		return new ShamirShare(x, result);
	}
	
	/**
	 * Recovers the secret value.
	 * @param shares The shares.
	 * @param requiredSharesCount How many shares are required to recover the secret.
	 * @param prime The prime the shares were computed for.
	 * @return The value.
	 */
	public static BigInteger recover(ShamirShare shares[], int requiredSharesCount, BigInteger prime){
		// Only the first requiredSharesCount entries are used, and extra shares are ignored.
		if (requiredSharesCount > shares.length){
			throw new ArithmeticException(requiredSharesCount + " shares are required to recover the secret but only " + shares.length + " shares were given.");
		}
		BigInteger result = null;
        for (int i = 0; i < requiredSharesCount; i++) {
            // Lagrange interpolation at x = 0: the term is y_i times the product of x_j / (x_j -
            // x_i). Example with prime 7, secret 3, coefficient 2: shares (1,5) and (2,0). The
            // terms are 5*2/1 = 10 and 0, and 10 mod 7 = 3.
            BigInteger innerResultProduct = shares[i].getShare();
            for (int j = 0; j < requiredSharesCount; j++) {
                if (i != j) {
                    innerResultProduct = innerResultProduct.multiply(shares[j].getIndex())
                            .mod(prime)
                            .multiply(
                            shares[j].getIndex().subtract(shares[i].getIndex()).modInverse(prime))
                            .mod(prime);
                }
            }
            if (null == result) {
                result = innerResultProduct;
            } else {
                result = result.add(innerResultProduct);
            }
        }
        result = result.mod(prime);
		return result;
	}
}

/*
 * Builds RFC 3161 timestamp requests over SHA-256 and sends them through TimeStampClient using the
 * configured URL, credentials and algorithms, returning the token from the reply. createTimestamp
 * hashes the data or takes a given hash, adds a random nonce, encodes the request and hands it to
 * requestTimestamp. requestTimestamp first lets a subclass transform the request through
 * prepareRequest, then enforces a daily limit. The daily counter lives in static fields under one
 * lock, so requests from every instance count together against each instance's own maximum.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.Random;

import welroren.common.GeneralOptions;

public class Timestamper {

    private GeneralOptions options;

    // Day and number of the timestamp requests sent today, shared by all
    // instances.
    private static GregorianCalendar lastCalendarDay;
    private static int timestampsToday = 0;

    /**
     * Guards lastCalendarDay and timestampsToday, which all instances update.
     */
    private static Object lock = new Object();

    private TlsClientSessionCache httpClient;
    private Random random;
    private String tspUrl;
    private String httpUsername;
    private String httpPassword;
    private int hashAlgorithm;
    private int signatureAlgorithm;
    /**
     * A negative value disables the daily limit, and zero rejects every request.
     */
    private int maxTimestampsPerDay;
    
    public Timestamper(String tspURL, TlsClientSessionCache httpClient, int hashAlgorithm, int signatureAlgorithm, Random random, int maxTimestampsPerDay, String tspUser, String tspPass, GeneralOptions options) {
      // Only the URL is checked for null here.
      Objects.requireNonNull(tspURL, "Cannot create a Timestamper with a null URL");
      this.options = options;
        this.tspUrl = tspURL;
      this.httpUsername = tspUser;
      this.httpPassword = tspPass;
        this.random = random;
        this.httpClient = httpClient;
      this.hashAlgorithm = hashAlgorithm;
      this.signatureAlgorithm = signatureAlgorithm;
      this.maxTimestampsPerDay = maxTimestampsPerDay;
    }

    public ArchiveTimestamp createTimestamp(byte[] dataToBeStamped, byte[] hashToBeStamped) throws SecSignerException
        {
        // Exactly one of dataToBeStamped and hashToBeStamped has to be set.
        boolean dataistoBeStamped = null == dataToBeStamped;
        boolean hashIsToBeStamped = null == hashToBeStamped;
        // Each flag is true when its argument is null. Equal flags mean both arguments were given
        // or both were missing, and both cases are rejected.
        if (dataistoBeStamped == hashIsToBeStamped)
        {
          throw new SecSignerException(
              "Exactly one of dataToBeStamped and hashToBeStamped has to be set.");
        }

        BigInteger nonce;
        try
        {
            // Be 80 bit secure and non-negative.
            nonce = new BigInteger(80, random);
        } catch (Exception e)
        {
            Logger.logWarning("nonce random error, using system time instead: " + e);
            Logger.logException(e);
            // Falls back to the clock when the random source fails, so a nonce is always present.
            nonce = BigInteger.valueOf(System.currentTimeMillis());
        }

        final byte[] tsReq;
        try
        {
            // Put together a timestamp request.
            HashAlgorithm tspDigest = new Sha256Digest();

            // Only raw data is hashed. A supplied hash is used as-is and is still labelled with
            // the SHA-256 OID.
            if (null == hashToBeStamped)
            {
                // Calculate the hash of the data to be stamped.
                tspDigest.update(dataToBeStamped);
                hashToBeStamped = tspDigest.doFinal();
            }

            TimeStampRequest req1 = new TimeStampRequest(hashToBeStamped, tspDigest.getOid(), nonce);
            tsReq = req1.getEncoded();
        } catch (Exception e)
        {
            Logger.logException(e);
            throw new SecSignerException("Cannot build TS req: " + e);
        }

        // The same hash and nonce that went into the request are passed on with it.
        return requestTimestamp(tsReq, hashToBeStamped, nonce);
    }
    
    /**
     * prepareRequest runs before counting, so a failed preparation does not use a daily slot. The
     * count is taken before sending, so a failed send still uses one.
     */
    public ArchiveTimestamp requestTimestamp(byte[] tsReq, byte[] hash, BigInteger nonce) throws SecSignerException {
        // Prepare request if necessary.
        byte[] preparedRequest = prepareRequest(tsReq);

        // Count the timestamp requests sent today.
        final int nextDailyTimestampNumber = nextDailyTimestampNumber();
        Logger.logInfo("Requesting timestamp from "
                + tspUrl + ". This is today's " + nextDailyTimestampNumber + ". timestamp request.");

        ArchiveTimestamp timestampToken;
        try {
            // A new client is built for each request and reuses the shared TLS session cache.
            TimeStampClient httpClient = new TimeStampClient(this.httpClient, hashAlgorithm, signatureAlgorithm, this.options);
            TimeStampResponse2 tspResp = httpClient.requestTimeStamp(preparedRequest, hash, nonce, tspUrl, httpUsername, httpPassword);
            timestampToken = tspResp.getTimeStampToken();
            Logger.logInfo("Timestamp received.");
        } catch (Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Timestamp req send failed: " + e);
        }
        return timestampToken;
    }

    /**
     * Hook for subclasses. By default the encoded request is sent unchanged.
     */
    protected byte[] prepareRequest(byte[] tsReq) throws SecSignerException {
        return tsReq;
    }

    /**
     * Returns the 1-based number of the current request today, or throws once today's count
     * reached the maximum.
     */
    private final int nextDailyTimestampNumber() throws SecSignerException
    {
      synchronized (lock)
      {
        // Get the current day.
        GregorianCalendar cal = new GregorianCalendar();

        // Reset the number of timestamps requested today if we are now in the
        // next day or if no timestamp was requested yet.
        if (null == lastCalendarDay || lastCalendarDay.get(GregorianCalendar.YEAR) != cal.get(GregorianCalendar.YEAR)
            || lastCalendarDay.get(GregorianCalendar.MONTH) != cal.get(GregorianCalendar.MONTH)
            || lastCalendarDay.get(GregorianCalendar.DAY_OF_MONTH) != cal.get(GregorianCalendar.DAY_OF_MONTH))
        {
          // Only year, month and day are compared, so the count resets on the first request of a
          // new local calendar day.
          lastCalendarDay = cal;
          timestampsToday = 0;
        }

        // Restrict the number of timestamps to be requested per day.
        // A negative maximum number deactivates the restriction.
        if (0 <= maxTimestampsPerDay && timestampsToday >= maxTimestampsPerDay)
        {
          // Rejection happens before the increment, so repeated refusals leave the count
          // unchanged. With a maximum of 3, calls return 1, 2 and 3, and the fourth throws naming
          // the 4th request.
          throw new SecSignerException("Cannot request the " + (timestampsToday + 1)
              + ". timestamp today since the configured maximum time stamp number per day in "
              + "the properties file of this SecPKI server is " + timestampsToday + ".");
        }

        // Keep track of the timestamps requested today.
        timestampsToday++;
      }
      return timestampsToday;
    }
}

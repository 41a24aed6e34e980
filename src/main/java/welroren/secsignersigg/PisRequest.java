/*
 * Provides a read-only view over a PIS request made of three parts: a session id, a payload map,
 * and an optional consent map with scheduling details. The payload's request entry holds a
 * payments list and a remitterAccountNumber. Payment getters walk payload, then request, then
 * payments, and throw SecResultException when any level is missing. The static getters read fields
 * of a single payment map, so callers can either use the first-payment shortcuts or iterate and
 * pass each payment in. Consent lookups return null instead of throwing, and fall back to a second
 * key for execution date and cycle.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PisRequest {

    private String sessionId;
    /**
     * Expected to hold a request map; the payment and remitter getters check it for null,
     * getServiceType does not.
     */
    private Map<String, Object> payload;
    /**
     * May be null; every consent accessor checks for that and then returns null.
     */
    private Map<String, Object> consent;


    public PisRequest(String sessionId, Map<String, Object> payload,
                      Map<String, Object> consent) {
        this.sessionId = sessionId;
        this.payload = payload;
        this.consent = consent;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getServiceType() {
        // Needs a non-null payload; returns null when serviceType is absent.
        return (String) payload.get("serviceType");
    }

    public Map<String, Object> getPayment(int paymentIndex) throws SecResultException {
        if (payload != null) {
            try {
                Map<String, Object> request = MapHelper.getValue(payload,
                        "request");
                if (request != null) {
                    List<Map<?, ?>> payments = MapHelper.getMapList(request,
                            "payments");
                    // The index must lie in 0..size-1 and the entry must be non-null. With two
                    // payments, index 2 or -1 falls through to the "No payment found" error, as
                    // does a null payload or a missing request or payments entry.
                    if (payments != null && paymentIndex >= 0 && paymentIndex < payments.size()
                            && payments.get(paymentIndex) != null) {
                        return (Map<String, Object>) payments.get(paymentIndex);
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from MapHelper is passed on as SecResultException,
                // keeping its message and cause.
                throw new SecResultException(e.getMessage(), e);
            }
        }
        throw new SecResultException("No payment found in PIS object");
    }

    /**
     * @return the number of payments in the PIS object
     * @throws SecResultException if the payment object is missing
     */
    public int getPaymentCount() throws SecResultException {
        if (payload != null) {
            try {
                Map<String, Object> request = MapHelper.getValue(payload,
                        "request");
                if (request != null) {
                    // A missing payload, request or payments entry throws instead of giving 0; an
                    // empty list gives 0.
                    List<?> payments = (List<?>) request.get("payments");
                    if (payments != null) {
                        return payments.size();
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new SecResultException(e.getMessage(), e);
            }
        }
        throw new SecResultException("No payment found in PIS object");
    }

    public Iterator<?> getPaymentIterator() throws SecResultException {
        if (payload != null) {
            try {
                Map<String, Object> request = MapHelper.getValue(payload,
                        "request");
                if (request != null) {
                    List<?> payments = (List) request.get("payments");
                    if (payments != null) {
                        return payments.iterator();
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new SecResultException(e.getMessage(), e);
            }
        }
        // Unlike getPaymentCount, a missing payload, request or payments list yields an empty
        // iterator rather than an exception.
        return Collections.emptyIterator();
    }

    // The following getters read the first payment only.
    public String getFirstAmount() throws SecResultException {
        // getPayment(0) throws when the list is empty or absent, so these shortcuts never return a
        // value for a request without payments.
        return getAmount(getPayment(0));
    }

    public String getFirstCurrency() throws SecResultException {
        return getCurrency(getPayment(0));
    }

    public String getFirstBeneficiaryName() throws SecResultException {
        return getBeneficiaryName(getPayment(0));
    }

    public String getFirstBeneficiaryAccountNumber()
            throws SecResultException {
        return getBeneficiaryAccountNumber(getPayment(0));
    }

    public String getFirstBeneficiaryBic() throws SecResultException {
        return getBeneficiaryBic(getPayment(0));
    }

    public static String getAmount(Map<String, Object> payment) {
        // Requires an amount map in the payment, which nests the value under amount and the
        // currency under currency.
        return String.valueOf(
                ((Map<String, Object>) payment.get("amount")).get("amount"));
    }

    public static String getCurrency(Map<String, Object> payment) {
        return String.valueOf(
                ((Map<String, Object>) payment.get("amount")).get("currency"));
    }

    public static String
    getBeneficiaryName(Map<String, Object> payment) {
        // String.valueOf turns a missing field into the text "null" rather than returning null,
        // here and in the two getters below.
        return String.valueOf(payment.get("beneficiaryName"));
    }

    public static String getBeneficiaryAccountNumber(
            Map<String, Object> payment) {
        return String.valueOf(payment.get("beneficiaryAccountNumber"));
    }

    public static String
    getBeneficiaryBic(Map<String, Object> payment) {
        // The BIC is read from the key beneficiaryAgentBic.
        return String.valueOf(payment.get("beneficiaryAgentBic"));
    }

    private final Object findFirstExecution() {
        if (consent != null) {
            // firstExecution wins when both keys are present; firstExecutionDate is only read as a
            // fallback.
            if (consent.get("firstExecution") != null) {
                return consent.get("firstExecution");
            } else if (consent.get("firstExecutionDate") != null) {
                return consent.get("firstExecutionDate");
            }
        }
        return null;
    }

    public String getFirstExecutionValue() {
        Object value = findFirstExecution();
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    public String formatFirstExecution(String pattern) {
        Object value = findFirstExecution();
        if (value != null) {
            final Date firstExecution;
            // Three input forms are accepted: a Date used as is, a list of parts, or anything else
            // via its string form.
            if (value instanceof Date) {
                firstExecution = (Date) value;
            } else if (value instanceof java.util.List) {
                StringBuilder sb = new StringBuilder();
                java.util.Iterator<?> iter = ((java.util.List<?>) value).iterator();
                while (iter.hasNext()) {
                    String part = String.valueOf(iter.next());
                    // Single-character parts get a leading zero and parts are joined with "/", so
                    // a list of 3 and 11 becomes "03/11" before parsing.
                    if (part.length() == 1) {
                        part = "0" + part;
                    }
                    sb.append(part);
                    if (iter.hasNext()) {
                        sb.append("/");
                    }
                }
                try {
                    firstExecution = DateUtils.parseDate(sb.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                    // If the joined text cannot be parsed, it is returned unformatted instead of
                    // failing, so the result may not follow the pattern.
                    return sb.toString();
                }
            } else {
                String s = String.valueOf(value);
                try {
                    firstExecution = DateUtils.parseDate(s);
                } catch (Exception e) {
                    Logger.logException(e);
                    // Other values get the same fallback: the raw string is returned when parsing
                    // fails.
                    return s;
                }
            }

            // pattern is a SimpleDateFormat pattern such as "dd.MM.yyyy"; an invalid pattern
            // throws IllegalArgumentException.
            return new SimpleDateFormat(pattern).format(firstExecution);
        }
        return null;
    }

    public boolean hasConsent() {
        return consent != null;
    }


    /**
     * Prefers cycle and falls back to recurrence; returns the raw object, while getCycle gives its
     * string form.
     */
    public Object findCycle() {
        if (consent != null) {
            if (consent.get("cycle") != null) {
                return consent.get("cycle");
            } else if (consent.get("recurrence") != null) {
                return consent.get("recurrence");
            }
        }
        return null;
    }

    /**
     * The scheduling type of the consent (e.g. "ONCE"); null without a consent or type.
     */
    public String getSchedulingType() {
        Object value = consent == null ? null : consent.get("schedulingType");
        return value == null ? null : String.valueOf(value);
    }

    public String getCycle() {
        Object value = findCycle();
        if (value != null) {
            return String.valueOf(value);
        }
        return null;
    }

    /**
     * Extract the remitterAccountNumber out of the token.
     */
    public String getRemitterAccountNumber() throws SecResultException {
        if (payload != null) {
            try {
                Map<String, Object> request = MapHelper.getValue(payload,
                        "request");
                if (request != null) {
                    Object rvt = request.get("remitterAccountNumber");
                    // Any non-null value is returned as its string form; an absent value, request
                    // or payload throws.
                    if (rvt != null) {
                        return String.valueOf(rvt);
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new SecResultException(e.getMessage(), e);
            }
        }
        throw new SecResultException(
                "No remitter account number found in PIS object");
    }
}

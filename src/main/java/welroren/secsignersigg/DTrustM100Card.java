/*
 * Limits a D-Trust multi card to 100 signatures per PIN session, using a counter held in this
 * instance. The counter starts at the limit, goes back to zero when a PIN is set or changed, and
 * returns to the limit on logout. Each card command flagged for counting raises the counter before
 * it is delegated, and the remaining budget is reported as the maximum PIN attempts.
 */
package welroren.secsignersigg;

/** This card type only supports 100 signatures. Each used signature is counted internally. */
public class DTrustM100Card extends DTrustV51MultiCard {

   /** Number of signatures computed with this card. */
   private int usedAttempts;

   protected DTrustM100Card(final SmartCardConnection cardReader, final KeyValueStore pinStore, final boolean multiMode)
   throws CardStatusException, SecSignerException {
      super(cardReader, pinStore, multiMode);
      // Starting at the limit blocks every counted command until setSecret or changePinInteractive
      // resets the counter.
      this.usedAttempts = 100;
   }

   @Override
   public void setSecret(final byte[] pin) throws CardStatusException, SecSignerException {
      this.usedAttempts = 0;
      super.setSecret(pin);
   }

   @Override
   public void changePinInteractive(final SecretDialog description) throws CardStatusException, SecSignerException {
      this.usedAttempts = 0;
      super.changePinInteractive(description);
   }

   @Override
   public void logout() throws CardStatusException, SecSignerException {
      this.usedAttempts = 100;
      super.logout();
   }

   @Override
   protected byte[] sendCommandData(final byte[] oid, final int keyType, final boolean modeEc,
                                       final FilePath keyfile, final int recordRef, final boolean countAttemps)
   throws CardStatusException, SecSignerException {

      // Commands sent with the count flag false are never limited or counted.
      if (countAttemps) {
         // After 100 counted commands usedAttempts is 100, so the 101st throws before anything
         // reaches the card.
         if (usedAttempts >= 100) {
            throw new SecSignerException(CertificateMessages.formatMessage(12000014, "100"));
         }
         usedAttempts++;
      }
      return super.sendCommandData(oid, keyType, modeEc, keyfile, recordRef, countAttemps);
   }

   @Override
   public int getMaxPinAttempts() {
      // For example, 30 used signatures report 70 remaining, and 0 are reported before a PIN is
      // set or after logout.
      return 100 - usedAttempts;
   }

   @Override
   public String getProductName() {
      return "D-Trust card V5.1 M100";
   }
}

package welroren.secsignersigg;

/**
 * A token whose PIN entry and PIN change run as a signing exchange; the cards that implement it
 * are queried and driven through the members of {@link SigningStateMachine}.
 */
public interface SignatureToken extends SigningStateMachine {
}

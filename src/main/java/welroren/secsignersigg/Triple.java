package welroren.secsignersigg;

/**
 * A very simple triple implementation of a tuple of size 3.
 */
public class Triple<A,B,C> extends Tuple {

  /**
   * The fields duplicate the values given to the Tuple constructor to keep them typed; setters
   * would need to update both.
   */
  private A first;

  private B second;

  private C third;

  /**
   * Creates a new triple instance. Feel free to specify to auto-boxed types at the left side, too,
   * like
   * <pre>
   *   Triple&lt;Integer, String, String&gt; p = Triple.of( 138, "2D", "3+3" );
   * </pre>
   *
   * @param first Typed object passed in.
   * @param second Typed object passed in.
   * @param third Typed object passed in.
   * @param <A> The type of the first.
   * @param <B> The type of the second.
   * @param <C> The type of the third.
   * @return {@code Triple<A,B,C>(first, second, third)}.
   */
  public static <A,B,C> Triple<A,B,C> of ( A first, B second, C third ) {

    // Same as the constructor, with the type arguments inferred from the arguments.
    return new Triple<A, B, C>( first, second, third );
  }

  /**
   * Constructs a new tuple instance of size 3.
   *
   * @param first Typed object passed in.
   * @param second Typed object passed in.
   * @param third Typed object passed in.
   */
  @SuppressWarnings( { "squid:S00100" } )
  public Triple ( A first, B second, C third ) {

    // Tuple receives the same three values, so its equality and other base behaviour see the same
    // content as the typed getters.
    super( first, second, third );
    this.first = first;
    this.second = second;
    this.third = third;
  }

  /**
   * Returns the first element of the tuple.
   *
   * @return The first element of the tuple, being of the first generic type.
   */
  public A getFirst() {

    return first;
  }

  /**
   * Returns the second element of the tuple.
   *
   * @return The second element of the tuple, being of the second generic type.
   */
  public B getSecond() {

    return second;
  }

  /**
   * Returns the third element of the tuple.
   *
   * @return The third element of the tuple, being of the third generic type.
   */
  public C getThird() {

    return third;
  }
}

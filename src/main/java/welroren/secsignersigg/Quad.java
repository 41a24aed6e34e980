package welroren.secsignersigg;

/**
 * A very simple quad implementation of a tuple of size 4.
 */
public class Quad<A,B,C,D> extends Tuple {

  /**
   * Typed copies of the values also handed to Tuple; both sides must stay in step.
   */
  private A first;

  private B second;

  private C third;

  private D fourth;

  /**
   * Creates a new quad instance. Feel free to specify to auto-boxed types at the left side, too,
   * like
   * <pre>
   *   Quad&lt;Integer, String, String, Boolean&gt; p = Quad.of( 138, "2D", "3+3", true );
   * </pre>
   *
   * @param first Typed object passed in.
   * @param second Typed object passed in.
   * @param third Typed object passed in.
   * @param fourth Typed object passed in.
   * @param <A> The type of the first.
   * @param <B> The type of the second.
   * @param <C> The type of the third.
   * @param <D> The type of the fourth.
   * @return {@code Quad<A,B,C,D>(first, second, third, fourth)}.
   */
  public static <A,B,C,D> Quad<A,B,C,D> of ( A first, B second, C third, D fourth ) {

    // Same as the constructor, with the four type arguments inferred.
    return new Quad<A, B, C, D>( first, second, third, fourth );
  }

  /**
   * Constructs a new tuple instance of size 4.
   *
   * @param first Typed object passed in.
   * @param second Typed object passed in.
   * @param third Typed object passed in.
   * @param fourth Typed object passed in.
   */
  @SuppressWarnings( { "squid:S00100" } )
  public Quad ( A first, B second, C third, D fourth ) {

    // Tuple gets the values in the same order as the typed fields, so positions agree between the
    // two views.
    super( first, second, third, fourth );
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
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

  /**
   * Returns the fourth element of the tuple.
   *
   * @return The fourth element of the tuple, being of the fourth generic type.
   */
  public D getFourth() {

    return fourth;
  }
}

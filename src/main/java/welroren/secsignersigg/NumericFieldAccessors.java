package welroren.secsignersigg;

/**
 * Interface to be implemented by objects which provide a set of optional numeric values.
 */
public interface NumericFieldAccessors {

    /**
     * Every getter returns a boxed type, so null can mean the value is absent.
     */
    public Long getFirstLongValue();

    public Long getSecondLongValue();

    public Integer getFirstIntValue();

    public Integer getSecondIntValue();

    public Long getThirdLongValue();

    public Integer getThirdIntValue();

    public Integer getFourthIntValue();

    public Integer getFifthIntValue();

}

/*
 * Exception subtype of ImageReadException that has only a no-argument constructor and adds no
 * state.
 */
package welroren.secsignersigg;

public class GenericSegmentStub extends ImageReadException
{
  public GenericSegmentStub() {}
}

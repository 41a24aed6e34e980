/*
 * Builds a one-token step from an abbreviated step text, always with a node() type test.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class AbbreviatedStep extends Step
{
  public AbbreviatedStep(TextExpr text) throws ParseException {
    // Only the exact text "." selects the self axis; any other text selects parent.
    super(new NodeTestExpr
          (new XPathAxis(text.getText().equals(".") ? "self" :
                         "parent")),
          new StepExpr
          (new NodeTypeTest("node"),null),null);
  }

  @Override
  public int getTokenCount() {
    return 1;
  }
}

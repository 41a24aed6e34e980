/*
 * A StepSignerBinding subtype that adds no members of its own.
 */
package welroren.secsignersigg;

public class WorkflowNode extends StepSignerBinding
{
}

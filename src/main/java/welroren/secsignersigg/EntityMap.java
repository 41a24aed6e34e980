/*
 * A HashMap from string keys to BusinessObject values that adds no members of its own.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class EntityMap extends HashMap<String, BusinessObject>
{
}

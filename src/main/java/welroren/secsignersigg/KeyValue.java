/*
 * Pairs a string key with a typed value. Both are set once in the constructor and then only read,
 * since there are no setters.
 */
package welroren.secsignersigg;

public class KeyValue<T>
{
   private String key;
   private T value;

   public KeyValue(String key, T value)
   {
      this.key = key;
      this.value = value;
   }

   public String getKey()
   {
      return this.key;
   }

   public T getValue()
   {
      return this.value;
   }
}

/*
 * Declares an empty class holding only a no-argument constructor.
 */
package welroren.secsignersigg;

public class SecSignHelper3
{
   public SecSignHelper3(){
	   
	}
}
